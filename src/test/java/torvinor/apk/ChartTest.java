/*
 * Drives the main page of MainActivity under Robolectric with the static helpers of MainPageHelp.
 * Records and preferences are written first, start() then launches, and tearDown ends the
 * controller that each test leaves. The checks read the charts' data, limit lines and touch
 * matrices, the marker texts and their colour spans, the day/night list and the calendar list.
 * These are read after taps, swipes, menu picks and date dialogs, each followed by idling the
 * looper so that posted work has run. Colours are compared against the three ARGB constants.
 */
package torvinor.apk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torvinor.apk.MainPageHelp.*;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import torvinor.apk.Charting.ChartFragment;
import torvinor.apk.Menu.Units;
import torvinor.apk.Utils.ParamSet;

/** The chart and the calendar of the main page (jobs.md, chart area J1 to J11, main-ble J8 to J10). */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {
	/**
	 * Text colours in the assertions: RED marks a value above the upper limit, BLUE one below the
	 * lower, GREY one in range.
	 */
	private static final int RED = 0xFFE83828, BLUE = 0xFF4AAAD3, GREY = 0xFF4C4C4C;
	private ActivityController<MainActivity> controller;
	private MainActivity a;

	@After
	public void tearDown() {
		if (controller != null)
			end(controller);
	}

	private void start() {
		// Written and committed before launch so the activity reads it at start.
		prefs().edit().putBoolean(BP01Main.SP_KEY_HAS_BEEN_SET, true).commit();
		controller = launch();
		a = controller.get();
	}

	private LineChart chart(int id) {
		return a.findViewById(id);
	}

	private int count() {
		LineChart sys = chart(R.id.sysDiaChart);
		// Entries of the first data set of the SYS/DIA chart, or 0 when the chart holds no data.
		return sys.getLineData() == null ? 0 : sys.getLineData().getDataSetByIndex(0).getEntryCount();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The colour of the text at index at. */
	private static int color(CharSequence text, int at) {
		// Takes the first ForegroundColorSpan over that one character; with none, indexing [0]
		// throws.
		return ((Spanned) text).getSpans(at, at + 1, ForegroundColorSpan.class)[0].getForegroundColor();
	}

	/** Taps the chart area at the x of record index i. */
	private void tapRecord(int i) {
		// Record i sits at x value i; the left-axis transformer turns it into a pixel, and the tap
		// goes to the flFloatMarkerView overlay at y 60.
		float[] p = {i, 0};
		chart(R.id.sysDiaChart).getTransformer(YAxis.AxisDependency.LEFT).pointValuesToPixel(p);
		tap(a.findViewById(R.id.flFloatMarkerView), p[0], 60);
	}

	private static float[] limits(LineChart chart) {
		List<LimitLine> lines = chart.getAxisLeft().getLimitLines();
		float[] r = new float[lines.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = lines.get(i).getLimit();
		return r;
	}

	private void pickDate(int id, int y, int m, int d) {
		a.findViewById(id).performClick();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so m is given as 1 to 12 here.
		dlg.getDatePicker().updateDate(y, m - 1, d);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(20);
	}

	@Test
	public void recordsShowWithLimitLinesMarkerAndStatistics() {
		prefs().edit().putString("USER1_BIRTHDAY", "1960/5/1").commit();
		// Arguments: user, SYS, DIA, pulse, then AVI and API at ten times the shown value, then
		// time; 300 and 400 show as 30 and 40.
		record(0, 150, 95, 105, 300, 400, secs(2025, 3, 1, 8, 0));
		record(0, 95, 55, 60, 100, 100, secs(2025, 3, 2, 8, 0));
		record(0, 120, 80, 70, 150, 200, secs(2025, 3, 3, 8, 0));
		start();

		assertEquals(3, count());
		assertEquals(View.GONE, a.findViewById(R.id.tvNoData).getVisibility());
		// SYS limits 140 and 100, then DIA limits 90 and 60, in limit-line order.
		assertArrayEquals(new float[] {140, 100, 90, 60}, limits(chart(R.id.sysDiaChart)), 0);
		assertArrayEquals(new float[] {100, 60}, limits(chart(R.id.pulseChart)), 0);
		ParamSet.Range avi = ParamSet.getInstance().getAVIRange("1960/5/1");
		ParamSet.Range api = ParamSet.getInstance().getAPIRange("1960/5/1");
		// The AVI and API lines are taken from ParamSet for the stored birthday, not from fixed
		// numbers here.
		assertArrayEquals(new float[] {avi.mUpper, avi.mLower}, limits(chart(R.id.aviChart)), 0);
		assertArrayEquals(new float[] {api.mUpper, api.mLower}, limits(chart(R.id.apiChart)), 0);

		// A tap shows the record's values, coloured against the limits
		tapRecord(0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.rlMarkerView).getVisibility());
		assertEquals("2025/03/01 08:00", text(R.id.tvDateTime));
		CharSequence bp = ((TextView) a.findViewById(R.id.tvBP)).getText();
		assertEquals("150/95 mmHg", bp.toString());
		// Index 0 is the first SYS digit and index 4 the first DIA digit: 150 over 140 and 95 over
		// 90 are both red.
		assertEquals(RED, color(bp, 0));
		assertEquals(RED, color(bp, 4));
		assertEquals("Pulse: 105", text(R.id.tvPulse));
		assertEquals(RED, ((TextView) a.findViewById(R.id.tvPulse)).getCurrentTextColor());
		assertEquals("AVI: 30", text(R.id.tvAVI));
		assertEquals(RED, ((TextView) a.findViewById(R.id.tvAVI)).getCurrentTextColor());
		assertEquals("API: 40", text(R.id.tvAPI));
		tapRecord(1);
		bp = ((TextView) a.findViewById(R.id.tvBP)).getText();
		assertEquals("95/55 mmHg", bp.toString());
		// 95 under 100 and 55 under 60 are both blue.
		assertEquals(BLUE, color(bp, 0));
		assertEquals(BLUE, color(bp, 3));

		// The statistic texts show the mean of the records on screen once the charts are drawn
		View root = a.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		// Means of the three records, rounded: SYS 365/3 = 121.7 gives 122, DIA 230/3 = 76.7 gives
		// 77, AVI 55/3 = 18.3 gives 18, API 70/3 = 23.3 gives 23.
		assertEquals("122", text(R.id.textSYS));
		assertEquals("77", text(R.id.textDIA));
		assertEquals("18", text(R.id.textAVI));
		assertEquals("23", text(R.id.textAPI));
	}

	/**
	 * For the SYS/DIA, AVI and API charts in turn, the x translation and x scale of the touch
	 * matrix, stored as pairs.
	 */
	private float[] matrices() {
		int[] ids = {R.id.sysDiaChart, R.id.aviChart, R.id.apiChart};
		float[] r = new float[6];
		for (int i = 0; i < ids.length; i++) {
			float[] v = new float[9];
			chart(ids[i]).getViewPortHandler().getMatrixTouch().getValues(v);
			r[2 * i] = v[Matrix.MTRANS_X];
			r[2 * i + 1] = v[Matrix.MSCALE_X];
		}
		return r;
	}

	@Test
	public void dragAndPinchMoveAllChartsAndUpwardFlingSwapsPulse() {
		// Thirty daily records, so the chart has range to drag through.
		for (int i = 0; i < 30; i++)
			record(0, 120 + i, 80, 70, 80, 250, secs(2025, 4, 1 + i, 8, 0));
		start();
		View overlay = a.findViewById(R.id.flFloatMarkerView);
		float[] before = matrices();

		// A 100-pixel drag to the right must raise the SYS/DIA translation and leave the AVI and
		// API charts at the same value.
		swipe(overlay, 100, 60, 200, 60, 5);
		float[] dragged = matrices();
		assertTrue(dragged[0] > before[0]);
		for (int i = 2; i < 6; i += 2)
			assertEquals(dragged[0], dragged[i], 0.01f);

		idle(1000);
		long t = android.os.SystemClock.uptimeMillis();
		overlay.dispatchTouchEvent(event(t, t, android.view.MotionEvent.ACTION_DOWN, 40, 60));
		// Second finger down: its pointer index 1 goes in the bits from 8 up of the action, and
		// the fingers start 240 pixels apart.
		overlay.dispatchTouchEvent(event(t, t + 10, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 40, 60, 280, 60));
		// Each step moves both fingers 10 pixels inward, ending 140 pixels apart, a pinch that
		// must lower the x scale on all three charts alike.
		for (int i = 1; i <= 5; i++)
			overlay.dispatchTouchEvent(event(t, t + 10 + 20 * i, android.view.MotionEvent.ACTION_MOVE, 40 + 10 * i, 60, 280 - 10 * i, 60));
		overlay.dispatchTouchEvent(event(t, t + 120, android.view.MotionEvent.ACTION_POINTER_UP | (1 << 8), 90, 60, 230, 60));
		overlay.dispatchTouchEvent(event(t, t + 130, android.view.MotionEvent.ACTION_UP, 90, 60));
		idle(20);
		float[] pinched = matrices();
		assertTrue(pinched[1] < dragged[1]);
		for (int i = 2; i < 6; i += 2) {
			assertEquals(pinched[0], pinched[i], 0.01f);
			assertEquals(pinched[1], pinched[i + 1], 0.01f);
		}

		// Upward on the lower charts: pulse in place of AVI/API, and back
		assertEquals(View.GONE, a.findViewById(R.id.pulseChart).getVisibility());
		// An upward swipe from y 250 to 130 on the lower area swaps pulse in; the same swipe again
		// swaps it out.
		swipe(overlay, 160, 250, 160, 130, 3);
		assertEquals(View.VISIBLE, a.findViewById(R.id.pulseChart).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.labelPulse).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.aviChart).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.labelAPI).getVisibility());
		swipe(overlay, 160, 250, 160, 130, 3);
		assertEquals(View.GONE, a.findViewById(R.id.pulseChart).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.apiChart).getVisibility());
	}

	@Test
	public void rotationKeepsTheDraggedChartAndTheActivityCallbacks() {
		for (int i = 0; i < 30; i++)
			record(0, 120 + i, 80, 70, 80, 250, secs(2025, 4, 1 + i, 8, 0));
		start();
		// The launcher activity is ended so that the activity counter checked below counts
		// MainActivity alone.
		TestApp.launcher.pause().stop().destroy(); // it finished itself: only MainActivity is started
		swipe(a.findViewById(R.id.flFloatMarkerView), 100, 60, 200, 60, 5);
		float[] dragged = matrices();

		// recreate replaces the activity as a configuration change does; the new one must show all
		// 30 records with the same drag translation and scale.
		controller.recreate();
		a = controller.get();
		idle(20);
		assertEquals(30, count());
		assertEquals(View.VISIBLE, chart(R.id.sysDiaChart).getVisibility());
		assertEquals(View.VISIBLE, chart(R.id.aviChart).getVisibility());
		assertEquals(dragged[0], matrices()[0], 0.01f);
		assertEquals(dragged[1], matrices()[1], 0.01f);
		// After recreation exactly one activity is counted.
		assertEquals(1, ((BP01System) a.getApplication()).GetActivityCounter()); // NFC dispatch follows these callbacks
	}

	@SuppressWarnings("unchecked")
	private Object listMark(int position) {
		ListView list = a.findViewById(R.id.lvDayNightList_DayNightList);
		// The item_img value of the row map, the drawable id that marks the chosen row.
		return ((Map<String, Object>) list.getAdapter().getItem(position)).get("item_img");
	}

	private int icon() {
		// The resource id that the shadow records for the day/night icon's drawable.
		return shadowOf(((ImageView) a.findViewById(R.id.imgviewDayNight)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void dayNightChoiceFiltersTheChart() {
		// Times are 8:00, 20:00, 14:00, 8:00, 20:00 and 23:00. Day shows the two 8:00 records and
		// Night the 20:00, 20:00 and 23:00 ones, so the 14:00 record appears only in the full list
		// of six.
		record(0, 120, 80, 70, 80, 250, secs(2025, 5, 1, 8, 0));
		record(0, 121, 80, 70, 80, 250, secs(2025, 5, 1, 20, 0));
		record(0, 122, 80, 70, 80, 250, secs(2025, 5, 1, 14, 0));
		record(0, 123, 80, 70, 80, 250, secs(2025, 5, 2, 8, 0));
		record(0, 124, 80, 70, 80, 250, secs(2025, 5, 2, 20, 0));
		record(0, 125, 80, 70, 80, 250, secs(2025, 5, 3, 23, 0));
		start();
		assertEquals(6, count());
		ListView list = a.findViewById(R.id.lvDayNightList_DayNightList);

		a.findViewById(R.id.imgviewDayNight).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.flNormal_DayNight).getVisibility());
		clickItem(list, 0);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.flNormal_DayNight).getVisibility());
		assertEquals(2, count());
		assertEquals(R.drawable.bp_day_icon, icon());
		assertEquals(R.drawable.bp_select_icon, listMark(0));

		a.findViewById(R.id.imgviewDayNight).performClick();
		clickItem(list, 1);
		assertEquals(3, count());
		assertEquals(R.drawable.bp_night_icon, icon());

		// A chart made anew (BP01Main.UpdateDisplayInfo, as after History) keeps the Night the list shows
		BP01Main main = (BP01Main) a.getFragmentManager().findFragmentByTag(BP01Main.NAME);
		main.getChildFragmentManager().beginTransaction()
				.remove(main.getChildFragmentManager().findFragmentByTag(ChartFragment.NAME)).commitNow();
		LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(MainActivity.MSG_INTERACTION_REQUEST)
				.putExtra(MainActivity.MSG_INTERACTION_REQUEST_CODE, MainActivity.CODE_UPDATE_DISPLAY_INFO));
		idle(20);
		assertEquals(3, count());
		assertEquals(R.drawable.bp_night_icon, icon());
		assertEquals(R.drawable.bp_select_icon, listMark(1));

		a.findViewById(R.id.imgviewDayNight).performClick();
		clickItem(list, 2);
		assertEquals(6, count());
		assertEquals(R.drawable.bp_all_day_icon, icon());
	}

	private ListView calendarList() {
		return a.findViewById(R.id.lvCalendar_List);
	}

	private CharSequence calendarRow(int position) {
		ListView list = calendarList();
		// Builds the row view through the adapter's getView and reads the SYS/DIA text with its
		// spans.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvCalendarData_BP)).getText();
	}

	@Test
	public void calendarSwitchAndSearchDate() {
		record(0, 125, 85, 70, 80, 250, secs(2025, 9, 10, 8, 0));
		record(0, 150, 50, 70, 80, 250, secs(2025, 10, 5, 8, 0));
		record(0, 130, 95, 70, 80, 250, secs(2025, 10, 20, 8, 0));
		start();

		a.findViewById(R.id.ibToolsBar_Calendar).performClick();
		idle(20);
		assertEquals(View.VISIBLE, a.findViewById(R.id.rlNormal_DisplayCalendar).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rlNormal_DisplayChart).getVisibility());
		assertEquals("October 2025", text(R.id.tvCalendar_Title));
		assertEquals(2, calendarList().getCount());
		CharSequence row = calendarRow(0);
		assertEquals("150/50 mmHg", row.toString());
		// 150 above 140 is red, 50 below 60 is blue.
		assertEquals(RED, color(row, 0));
		assertEquals(BLUE, color(row, 4));
		assertEquals(RED, color(calendarRow(1), 4));	// diastolic limits are 60 and 90

		// A date picked while the calendar shows moves it to that month, which holds only the
		// September record.
		pickDate(R.id.ibToolsBar_Search, 2025, 9, 1);
		assertEquals("September 2025", text(R.id.tvCalendar_Title));
		assertEquals(1, calendarList().getCount());

		a.findViewById(R.id.ibToolsBar_Calendar).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.rlNormal_DisplayChart).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rlNormal_DisplayCalendar).getVisibility());
		// With the chart shown, a date that has a record opens the marker on it.
		pickDate(R.id.ibToolsBar_Search, 2025, 9, 10);
		assertEquals(View.VISIBLE, a.findViewById(R.id.rlMarkerView).getVisibility());
		assertEquals("2025/09/10 08:00", text(R.id.tvDateTime));

		// A date with no record brings up the no-data dialog instead.
		pickDate(R.id.ibToolsBar_Search, 2025, 9, 11);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		assertEquals(a.getString(R.string.Dialog_No_data_in_Range), shadowOf(dlg).getMessage().toString());
	}

	private void openUnitsAndPick(int unit) {
		// Opens Units from the menu, picks a unit and leaves the page with Back.
		pickMenu(a, R.string.Navigator_Units);
		assertTrue(a.getFragmentManager().findFragmentByTag(Units.NAME).isVisible());
		a.findViewById(unit).performClick();
		back(a);
	}

	@Test
	public void unitsPageSetsKPaOnChartAndCalendar() {
		record(0, 150, 50, 70, 80, 250, secs(2025, 10, 5, 8, 0));
		record(0, 120, 80, 70, 80, 250, secs(2025, 10, 6, 8, 0));
		start();

		openUnitsAndPick(R.id.tvFirstUnit_FirstKPa);
		assertEquals(1, Units.getPressureUnit());
		// 140 mmHg is 18.67 kPa, shown as 18.7; the fourth line, 60 mmHg, is 7.999 kPa, shown as
		// 8.0.
		assertEquals("18.7", chart(R.id.sysDiaChart).getAxisLeft().getLimitLines().get(0).getLabel());
		assertEquals("8.0", chart(R.id.sysDiaChart).getAxisLeft().getLimitLines().get(3).getLabel());
		tapRecord(0);
		// 150 and 50 mmHg are 20.00 and 6.67 kPa; the marker's unit text is KPa and the calendar's
		// is kPa.
		assertEquals("20.0/6.7 KPa", text(R.id.tvBP));

		a.findViewById(R.id.ibToolsBar_Calendar).performClick();
		idle(20);
		assertEquals("20.0/6.7 kPa", calendarRow(0).toString());
		// 120 and 80 mmHg are 16.00 and 10.67 kPa.
		assertEquals("16.0/10.7 kPa", calendarRow(1).toString());
		// Index 5 is the first digit of 10.7; DIA 80 lies within 60 to 90, so it is grey.
		assertEquals(GREY, color(calendarRow(1), 5));
		// The Back key on the Units page brings the calendar to the new unit as well
		openUnitsAndPick(R.id.tvFirstUnit_FirstmmHg);
		// Back on the Units page brought both the calendar and the chart limit labels back to
		// mmHg.
		assertEquals("150/50 mmHg", calendarRow(0).toString());
		assertEquals("140", chart(R.id.sysDiaChart).getAxisLeft().getLimitLines().get(0).getLabel());
	}
}
