/*
 * Tests the History page. It is filled with four seeded records, three of user 0 on two days and
 * one of user 1, and opened from the main page. The tests check how the list groups and colours
 * user 0's records, how rows open, how the add editor's pickers save in mmHg and KPa, and that
 * selected rows are deleted. They also check that the list and selection survive a rotation and
 * the end of the process. Records are checked in the database through DataCenter, and the list by
 * the texts of its visible rows.
 */
package torvinor.apk.ToolBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.github.mikephil.charting.charts.LineChart;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import torvinor.apk.BP01Main;
import torvinor.apk.BP01System;
import torvinor.apk.Data.DataCenter;
import torvinor.apk.Data.Table_AVE1100;
import torvinor.apk.MainActivity;
import torvinor.apk.R;
import torvinor.apk.TestApp;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * The colours the page uses: grey for readings within the limits, blue for low, red for high,
	 * as the first test shows.
	 */
	private static final int GREY = 0xFF4C4C4C, BLUE = 0xFF4AAAD3, RED = 0xFFE83828;

	/** Record key: seconds since local 2000-01-01. */
	private static long key(int y, int m, int d, int h, int mi) {
		Calendar c = Calendar.getInstance();
		// Calendar months count from 0, hence m - 1 below; January is 0 here.
		c.set(2000, 0, 1, 0, 0, 0);
		long base = c.getTimeInMillis() / 1000;
		c.set(y, m - 1, d, h, mi, 0);
		// Both reads keep the same milliseconds from getInstance(), so they cancel out and the key
		// comes out in whole seconds.
		return c.getTimeInMillis() / 1000 - base;
	}

	/** Puts three records of user 0 (two days) and one of user 1 in the database, then opens History as BP01Main does. */
	private static MainActivity openWithRecords(String unit) {
		return startWithRecords(unit).get();
	}

	private static ActivityController<MainActivity> startWithRecords(String unit) {
		BP01System.GetInstance().getSharedPreferences("[BP01]", 0).edit().putBoolean(BP01Main.SP_KEY_HAS_BEEN_SET, true)
				.putString("UNIT_PRESSURE", unit).commit();
		DataCenter db = new DataCenter(RuntimeEnvironment.getApplication());
		Table_AVE1100 t = new Table_AVE1100();
		// User 0's first day: a normal reading in the morning and a high one at noon.
		db.InsertData(t.GetTableName(), t.PackData(0, 0, 60, 0, 120, 70, 100, 100, key(2024, 3, 5, 8, 0), 0));
		db.InsertData(t.GetTableName(), t.PackData(0, 0, 110, 0, 150, 95, 300, 280, key(2024, 3, 5, 12, 30), 0));
		// User 0's second day, with a low reading in the evening.
		db.InsertData(t.GetTableName(), t.PackData(0, 0, 70, 0, 95, 55, 200, 270, key(2024, 3, 7, 20, 15), 0));
		// User 1's only record falls on the day between; it must never appear in user 0's list.
		db.InsertData(t.GetTableName(), t.PackData(1, 0, 70, 0, 130, 80, 100, 100, key(2024, 3, 6, 9, 0), 0));
		db.close();
		// Started through the launcher intent with the app marked as set up, so the main page and
		// its History button are there.
		ActivityController<MainActivity> controller = TestApp.start(TestApp.launcherIntent());
		controller.get().findViewById(R.id.ibToolsBar_History).performClick();
		TestApp.idle();
		return controller;
	}

	private static ExpandableListView list(MainActivity activity) {
		return activity.findViewById(R.id.elvDisplay_List);
	}

	/** The texts shown in each row of the list, one string per row. */
	private static List<String> rows(MainActivity activity) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list(activity).getChildCount(); i++)
			out.add(String.join("|", texts(list(activity).getChildAt(i))));
		return out;
	}

	private static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		// Hidden views are skipped, so the texts of a closed row's details are not counted.
		if (v instanceof TextView && v.isShown())
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	private static TextView field(MainActivity activity, int row, int id) {
		return list(activity).getChildAt(row).findViewById(id);
	}

	private static int spanColour(TextView tv, int at) {
		// Returns the colour of the first ForegroundColorSpan over the character at that index.
		return ((Spanned) tv.getText()).getSpans(at, at + 1, ForegroundColorSpan.class)[0].getForegroundColor();
	}

	private static void tapUp(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Taps a picker wheel below (+1) or above (-1) its middle and lets the wheel settle. */
	private static void tapWheel(AlertDialog dialog, int pickerId, boolean up) {
		TestApp.idle();
		NumberPicker p = dialog.findViewById(pickerId);
		// Pressing below the middle of the wheel moves it up by one, pressing above moves it down
		// by one.
		int y = up ? p.getHeight() * 5 / 6 : p.getHeight() / 6;
		long t = SystemClock.uptimeMillis();
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.getWidth() / 2, y, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, p.getWidth() / 2, y, 0));
		// Lets the wheel's scroll animation run for half a second; computeScroll then sets the
		// final position, so the value is read after the wheel has settled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		p.computeScroll();
	}

	private static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		TestApp.idle();
	}

	private static long count(int user) {
		DataCenter db = new DataCenter(RuntimeEnvironment.getApplication());
		// Passing -1 and -1 to GetDataCount returns the user's records counted over every time.
		long n = db.GetDataCount(user, -1, -1);
		db.close();
		return n;
	}

	private static int chartPoints(MainActivity activity) {
		// The chart's x values count the records it plots.
		return ((LineChart) activity.findViewById(R.id.sysDiaChart)).getData().getXValCount();
	}

	@Test
	public void listsOneUsersRecordsByDayNewestFirstColouredAgainstTheLimits() {
		MainActivity activity = openWithRecords("mmHg");
		// Rows 0 and 2 are day headers, newest day first; inside a day the later record comes
		// first. User 1's record is left out.
		assertEquals(List.of("2024/03/07", "95/55 mmHg|08:15 PM", "2024/03/05", "150/95 mmHg|12:30 PM", "120/70 mmHg|08:00 AM"),
				rows(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.tvDisplay_EmptyPrompt).getVisibility());

		TextView high = field(activity, 3, R.id.tvTop_DiaSys), low = field(activity, 1, R.id.tvTop_DiaSys);
		// In "150/95", index 0 is in the systolic number and index 4 in the diastolic; both are
		// high, so both are red.
		assertEquals(RED, spanColour(high, 0));
		assertEquals(RED, spanColour(high, 4));
		// In "95/55" the diastolic number starts at index 3; both numbers are low, so blue.
		assertEquals(BLUE, spanColour(low, 0));
		assertEquals(BLUE, spanColour(low, 3));
		assertEquals(GREY, spanColour(field(activity, 4, R.id.tvTop_DiaSys), 0));
		assertEquals("Pulse: 110", field(activity, 3, R.id.tvDown_Pulse).getText().toString());
		assertEquals(RED, field(activity, 3, R.id.tvDown_Pulse).getCurrentTextColor());
		assertEquals("AVI:30", field(activity, 3, R.id.tvDown_Avi).getText().toString());
		assertEquals(RED, field(activity, 3, R.id.tvDown_Avi).getCurrentTextColor());
		// For the high record, the pulse and the AVI and API values are red as well; for the low
		// record, AVI and API stay grey.
		assertEquals(RED, field(activity, 3, R.id.tvDown_Api).getCurrentTextColor());
		assertEquals(GREY, field(activity, 1, R.id.tvDown_Avi).getCurrentTextColor());
		assertEquals(GREY, field(activity, 1, R.id.tvDown_Api).getCurrentTextColor());
	}

	@Test
	public void tapOpensARecordsDetailsAndClosesTheOneOpenBefore() {
		MainActivity activity = openWithRecords("mmHg");
		ExpandableListView lv = list(activity);
		// List positions count the day headers, so position 3 is the noon record.
		lv.performItemClick(lv.getChildAt(3), 3, 0);
		TestApp.idle();
		assertTrue(lv.getChildAt(3).findViewById(R.id.rlGroupItem_Down).isShown());
		lv.performItemClick(lv.getChildAt(4), 4, 0);
		TestApp.idle();
		// Opening a second record closes the one opened before, so at most one row's details show.
		assertFalse(lv.getChildAt(3).findViewById(R.id.rlGroupItem_Down).isShown());
		assertTrue(lv.getChildAt(4).findViewById(R.id.rlGroupItem_Down).isShown());
		lv.performItemClick(lv.getChildAt(4), 4, 0);
		TestApp.idle();
		// Tapping the open record again closes it.
		assertFalse(lv.getChildAt(4).findViewById(R.id.rlGroupItem_Down).isShown());
	}

	@Test
	public void recordsAddedWithThePickersInMmHgAndKPaAreSavedAndListed() {
		MainActivity activity = openWithRecords("mmHg");
		activity.findViewById(R.id.ibFunctionBar_Add).performClick();
		assertTrue(activity.findViewById(R.id.rlHistory_Editor).isShown());
		tapUp(activity.findViewById(R.id.rlEditor_FirstField));
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month.
		date.updateDate(2024, 2, 6);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(12, 5);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The date and time chosen are shown together, the time on a 12-hour clock.
		assertEquals("Date: 2024/03/06  12:05 PM", ((TextView) activity.findViewById(R.id.tvFirstField_DateTime)).getText().toString());
		tapUp(activity.findViewById(R.id.rlEditor_SecondField));
		tapWheel((AlertDialog) ShadowDialog.getLatestDialog(), R.id.npPicker_SYSThird, true);		// 135 -> 136
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		tapUp(activity.findViewById(R.id.rlEditor_FourthField));
		tapWheel((AlertDialog) ShadowDialog.getLatestDialog(), R.id.npPicker_PulseSecond, false);	// 075 -> 065
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("SYS: 136 mmHg", ((TextView) activity.findViewById(R.id.tvSecondField_SYS)).getText().toString());
		activity.findViewById(R.id.ibFunctionBar_Save).performClick();
		TestApp.idle();
		// The new record is listed with the default 85 diastolic, and its day header lands at row
		// 2, between the other two days.
		assertTrue(rows(activity).contains("136/85 mmHg|12:05 PM"));
		assertEquals("2024/03/06", rows(activity).get(2));

		// The unit is changed straight in the preferences; the editor reads it the next time it
		// opens.
		BP01System.GetInstance().getSharedPreferences("[BP01]", 0).edit().putString("UNIT_PRESSURE", "KPa").commit();
		activity.findViewById(R.id.ibFunctionBar_Add).performClick();
		assertEquals("SYS: 17.9 KPa", ((TextView) activity.findViewById(R.id.tvSecondField_SYS)).getText().toString());
		tapUp(activity.findViewById(R.id.rlEditor_ThirdField));
		tapWheel((AlertDialog) ShadowDialog.getLatestDialog(), R.id.npPicker_DIAThird, true);		// 11.3 -> 11.4 kPa
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("DIA: 11.4 KPa", ((TextView) activity.findViewById(R.id.tvThirdField_DIA)).getText().toString());
		activity.findViewById(R.id.ibFunctionBar_Save).performClick();
		TestApp.idle();

		// Three seeded records plus the two saved here.
		assertEquals(5, count(0));
		DataCenter db = new DataCenter(RuntimeEnvironment.getApplication());
		// The first row of this query is the record saved at 12:05, with the pulse moved down and
		// the default AVI.
		Cursor c = db.GetDataSets(0, -1, key(2024, 3, 6, 0, 0));
		assertTrue(c.moveToFirst());
		assertEquals(136, c.getInt(c.getColumnIndex("SYS")));
		assertEquals(65, c.getInt(c.getColumnIndex("PULSE")));
		assertEquals(300, c.getInt(c.getColumnIndex("AVI")));
		assertEquals(key(2024, 3, 6, 12, 5), c.getLong(c.getColumnIndex("DATE_TIME")));
		c.close();
		c = db.GetDataSets(0, -1, -1);
		assertTrue(c.moveToLast());
		// The unit set in KPa is stored in mmHg: 17.9 kPa as 134 and 11.4 kPa as 86, about 7.5
		// mmHg per kPa.
		assertEquals(134, c.getInt(c.getColumnIndex("SYS")));		// 17.9 kPa
		assertEquals(86, c.getInt(c.getColumnIndex("DIA")));		// 11.4 kPa
		c.close();
		db.close();
	}

	@Test
	public void selectedRecordsAreDeletedAfterConfirmAndBackRefreshesTheChart() {
		MainActivity activity = openWithRecords("mmHg");
		// The chart plots user 0's three records.
		assertEquals(3, chartPoints(activity));
		ExpandableListView lv = list(activity);
		// A long press starts selection mode with the evening record ticked.
		lv.getChildAt(1).performLongClick();
		TestApp.idle();
		assertEquals("1 selected", ((TextView) activity.findViewById(R.id.tvFunctionBar_Title)).getText().toString());
		lv.performItemClick(lv.getChildAt(4), 4, 0);
		TestApp.idle();
		assertEquals("2 selected", ((TextView) activity.findViewById(R.id.tvFunctionBar_Title)).getText().toString());

		activity.findViewById(R.id.ibFunctionBar_Delete).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The evening and morning records are gone; the noon record is all that is left of user
		// 0's three.
		assertEquals(List.of("2024/03/05", "150/95 mmHg|12:30 PM"), rows(activity));
		assertEquals(1, count(0));

		activity.findViewById(R.id.ibFunctionBar_Back).performClick();
		TestApp.idle();
		assertNull(activity.getFragmentManager().findFragmentByTag(History.NAME));
		// Back from History redraws the main page's chart from the database, which now holds one
		// record of user 0.
		assertEquals(1, chartPoints(activity));
	}

	@Test
	public void selectionRestoredAfterTheProcessEndedStillDeletesTheTickedRows() {
		MainActivity activity = openWithRecords("mmHg");
		list(activity).getChildAt(1).performLongClick();
		// Row 2 is a day header: tapping it ticks both records of that day, hence "3 selected"
		// after the restore.
		list(activity).performItemClick(list(activity).getChildAt(2), 2, 0);
		TestApp.idle();
		MainActivity restored = restoredAfterTheProcessEnded(activity);
		assertEquals("3 selected", ((TextView) restored.findViewById(R.id.tvFunctionBar_Title)).getText().toString());
		assertEquals(5, rows(restored).size());
		// Unticks the morning record, so the evening and noon records are deleted and the morning
		// one stays.
		list(restored).performItemClick(list(restored).getChildAt(4), 4, 0);
		TestApp.idle();
		assertEquals("2 selected", ((TextView) restored.findViewById(R.id.tvFunctionBar_Title)).getText().toString());
		restored.findViewById(R.id.ibFunctionBar_Delete).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("2024/03/05", "120/70 mmHg|08:00 AM"), rows(restored));
		assertEquals(1, count(0));
	}

	@Test
	public void listRestoredAfterARotationOrTheProcessEndedShowsEachDayOnce() {
		ActivityController<MainActivity> controller = startWithRecords("mmHg");
		List<String> shown = rows(controller.get());
		// recreate() stands for a rotation; rows that match the earlier ones mean no day header
		// was added twice.
		controller.recreate();
		TestApp.idle();
		assertEquals(shown, rows(controller.get()));

		assertEquals(shown, rows(restoredAfterTheProcessEnded(controller.get())));
	}

	/** The page saved and stopped with no onDestroy, as when the process ends, then made anew from that state. */
	private static MainActivity restoredAfterTheProcessEnded(MainActivity activity) {
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		// Pause, save and stop, but no onDestroy, as when the process ends in the background.
		in.callActivityOnPause(activity);
		Bundle state = new Bundle();
		in.callActivityOnSaveInstanceState(activity, state);
		in.callActivityOnStop(activity);
		// Drops receivers that the old activity registered with LocalBroadcastManager and never
		// removed, so they cannot act on the new page's broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// The same intent and the saved Bundle make the activity anew, as a restart after the
		// process ended would.
		MainActivity restored = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup(state).get();
		TestApp.idle();
		return restored;
	}

	@Test
	public void backLeavesTheEditorUnsavedAndTheSelectionFirst() {
		MainActivity activity = openWithRecords("mmHg");
		activity.findViewById(R.id.ibFunctionBar_Add).performClick();
		// Back in the editor returns to the list; the count below shows nothing was saved.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestApp.idle();
		assertTrue(activity.findViewById(R.id.rlHistory_Display).isShown());
		assertEquals(3, count(0));

		list(activity).getChildAt(1).performLongClick();
		// Back in selection mode first clears the selection: the title and the tick boxes return
		// to normal while History stays open.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestApp.idle();
		assertEquals("History", ((TextView) activity.findViewById(R.id.tvFunctionBar_Title)).getText().toString());
		assertFalse(list(activity).getChildAt(1).findViewById(R.id.ivGroupItem_Select).isShown());
		assertNotNull(activity.getFragmentManager().findFragmentByTag(History.NAME));
	}
}
