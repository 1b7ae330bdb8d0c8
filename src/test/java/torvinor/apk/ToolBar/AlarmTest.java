/*
 * Tests the four alarm slots: the alarm page, the switches, the editor, the list adapter, the time
 * offsets and the message that opens when an alarm is due. Each slot lives in the "[BP01]"
 * preferences under #ALARM_TIME_n, #ALARM_DAY_n (seven flags, Sunday first) and #ALARM_SWITCH_n,
 * written directly by slot(). localNow() moves the JVM's default time zone so that "now" is a
 * chosen weekday and time; setUp and tearDown save and restore the zone around each test.
 * Scheduled alarms are read from Robolectric's AlarmManager as request code and minutes after that
 * instant, so each expectation follows from the slot times.
 */
package torvinor.apk.ToolBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import torvinor.apk.BP01Main;
import torvinor.apk.BP01System;
import torvinor.apk.MainActivity;
import torvinor.apk.R;
import torvinor.apk.TestApp;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	/**
	 * Milliseconds in one minute, for turning trigger times into whole minutes.
	 */
	private static final long MIN = 60000;
	private TimeZone mZone;
	private SharedPreferences mSP;

	@Before
	public void setUp() {
		// Saved because localNow changes the zone for the whole JVM; tearDown puts it back.
		mZone = TimeZone.getDefault();
		mSP = BP01System.GetInstance().getSharedPreferences("[BP01]", 0);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mZone);
	}

	/** Picks a fixed-offset default time zone in which it is now the given weekday, hour:minute:00; returns that instant. */
	private static long localNow(int dayOfWeek, int hour, int minute) {
		// UTC is picked first so the calendar works with zero offset; the difference computed
		// below then becomes the whole offset of the new zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		// Stepping back three days and then forward to the first matching weekday finds that
		// weekday within three days of today, so the offset stays well inside an int of
		// milliseconds.
		c.add(Calendar.DAY_OF_MONTH, -3);
		while (c.get(Calendar.DAY_OF_WEEK) != dayOfWeek)
			c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// With offset = target - now, the real instant now reads exactly as the target weekday and
		// time, to the millisecond; for example, a target two hours ahead of UTC now gives a zone
		// of +7,200,000 ms.
		TimeZone.setDefault(new SimpleTimeZone((int) (c.getTimeInMillis() - now), "TEST"));
		// Returns the real instant, which the app also sees as the current time, so trigger times
		// can be measured from it.
		return now;
	}

	private void slot(int id, String time, String days, boolean on) {
		mSP.edit().putString("#ALARM_TIME_" + id, time).putString("#ALARM_DAY_" + id, days)
				.putBoolean("#ALARM_SWITCH_" + id, on).commit();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** Request code of each scheduled alarm, with its trigger time in minutes after t0. */
	private static List<String> scheduled(long t0) {
		List<String> out = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
			out.add(shadowOf(a.operation).getRequestCode() + "@" + (a.triggerAtTime - t0) / MIN);
		Collections.sort(out);
		return out;
	}

	private static MainActivity openAlarmPage() {
		// Marks the app as set up, so launch goes to the main page, where the alarm button is.
		BP01System.GetInstance().getSharedPreferences("[BP01]", 0).edit().putBoolean(BP01Main.SP_KEY_HAS_BEEN_SET, true).commit();
		MainActivity activity = TestApp.launch();
		activity.findViewById(R.id.ibToolsBar_Alarm).performClick();
		TestApp.idle();
		return activity;
	}

	private static void tapUp(MainActivity activity, int id) {
		long t = SystemClock.uptimeMillis();
		// A raw press and release 50 ms apart at (5,5), reaching touch listeners that performClick
		// would skip.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void pageShowsTheFourSlotsAndBackLeavesIt() {
		slot(0, "07:05", "0100010", true);
		slot(1, "12:30", "1000001", false);
		slot(3, "21:45", "0000000", false);
		MainActivity activity = openAlarmPage();
		// Times show on a 12-hour clock with AM/PM, and the day flags show as the names of the
		// days that are on.
		assertEquals("07:05 AM", text(activity, R.id.tvAlarm1_Time));
		assertEquals("MON FRI", text(activity, R.id.tvAlarm1_Day));
		assertEquals("12:30 PM", text(activity, R.id.tvAlarm2_Time));
		assertEquals("SUN SAT", text(activity, R.id.tvAlarm2_Day));
		// Slot 2 was never written, so it shows the defaults: 09:00 on every day.
		assertEquals("09:00 AM", text(activity, R.id.tvAlarm3_Time));
		assertEquals("SUN MON TUE WED THU FRI SAT", text(activity, R.id.tvAlarm3_Day));
		assertEquals("09:45 PM", text(activity, R.id.tvAlarm4_Time));
		// A slot with no day on shows an empty day line.
		assertEquals("", text(activity, R.id.tvAlarm4_Day));
		assertTrue(activity.findViewById(R.id.ibAlarm1_Switch).isSelected());
		assertFalse(activity.findViewById(R.id.ibAlarm2_Switch).isSelected());

		activity.findViewById(R.id.ibAlarm_Back).performClick();
		TestApp.idle();
		assertNull(activity.getFragmentManager().findFragmentByTag(Alarm.NAME));
	}

	@Test
	public void switchSchedulesAndCancelsEachSlot() {
		slot(0, "23:00", "0000100", false);		// Thursday
		slot(2, "08:15", "1111111", false);
		MainActivity activity = openAlarmPage();
		// The zone changes after the page opens; the switch taps below compute their times from
		// this Tuesday 10:00.
		long t0 = localNow(Calendar.TUESDAY, 10, 0);

		activity.findViewById(R.id.ibAlarm1_Switch).performClick();
		// Tuesday 10:00 to Thursday 23:00 is 2 days and 13 hours, which is 61 hours, or 3660
		// minutes in the list below.
		assertEquals("The alarm rings in 61 hours and 0 minutes.", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.ibAlarm3_Switch).performClick();
		// Every day is on, so the next 08:15 is Wednesday's: 22 hours 15 minutes, or 1335 minutes.
		assertEquals("The alarm rings in 22 hours and 15 minutes.", ShadowToast.getTextOfLatestToast());
		assertTrue(mSP.getBoolean("#ALARM_SWITCH_0", false));
		// Each slot's number serves as its request code.
		assertEquals(List.of("0@3660", "2@1335"), scheduled(t0));

		activity.findViewById(R.id.ibAlarm1_Switch).performClick();
		assertFalse(activity.findViewById(R.id.ibAlarm1_Switch).isSelected());
		assertFalse(mSP.getBoolean("#ALARM_SWITCH_0", true));
		// Switching slot 0 off cancels only its own alarm; slot 2 stays scheduled.
		assertEquals(List.of("2@1335"), scheduled(t0));
	}

	@Test
	public void editingASlotSavesItsDaysAndTimeAndSchedulesIt() {
		// Set before the page opens, so the editor's picker starts at this local time.
		localNow(Calendar.TUESDAY, 10, 0);		// the time picker starts at 10:00
		slot(1, "10:00", "0000000", false);
		MainActivity activity = openAlarmPage();
		// Called again for a fresh t0; the zone stays the same, only the instant moves on.
		long t0 = localNow(Calendar.TUESDAY, 10, 0);

		// Days changed, time left as shown (the picker already stands at 10:00).
		tapUp(activity, R.id.rlDisplay_Alarm2);
		assertTrue(activity.findViewById(R.id.rlAlarm_Picker).isShown());
		activity.findViewById(R.id.btnDay04).performClick();
		activity.findViewById(R.id.btnDay06).performClick();
		activity.findViewById(R.id.btnAlarm_Save).performClick();
		// btnDay04 and btnDay06 set flags 3 and 4 of seven in the string, Wednesday and Friday.
		assertEquals("0001010", mSP.getString("#ALARM_DAY_1", ""));
		assertEquals("10:00", mSP.getString("#ALARM_TIME_1", ""));
		// Tuesday is off, so the next 10:00 is Wednesday's, 24 hours away: 1440 minutes.
		assertEquals(List.of("1@1440"), scheduled(t0));

		// Time moved on the picker.
		tapUp(activity, R.id.rlDisplay_Alarm2);
		TimePicker picker = activity.findViewById(R.id.tpAlarm_TimePicker);
		picker.setHour(7);
		picker.setMinute(30);
		activity.findViewById(R.id.btnAlarm_Save).performClick();
		assertEquals("07:30", mSP.getString("#ALARM_TIME_1", ""));
		// Saving also switches the slot on, without a tap on its switch.
		assertTrue(mSP.getBoolean("#ALARM_SWITCH_1", false));
		assertEquals("07:30 AM", text(activity, R.id.tvAlarm2_Time));
		assertEquals("WED FRI", text(activity, R.id.tvAlarm2_Day));
		assertTrue(activity.findViewById(R.id.ibAlarm2_Switch).isSelected());
		assertEquals("The alarm rings in 21 hours and 30 minutes.", ShadowToast.getTextOfLatestToast());
		// Wednesday 07:30 is 21 hours 30 minutes from Tuesday 10:00, which is 1290 minutes; the
		// alarm saved before no longer shows, having the same request code.
		assertEquals(List.of("1@1290"), scheduled(t0));
	}

	@Test
	public void dueAlarmOpensTheMessageWhichReArmsTheSlotsAndExits() throws Exception {
		long t0 = localNow(Calendar.TUESDAY, 10, 0);
		slot(0, "10:30", "1111111", true);
		// Flag 2 is Tuesday, today, so its 11:00 is one hour ahead.
		slot(2, "11:00", "0010000", true);
		slot(3, "12:00", "0000000", true);
		AlarmAPI.SetAlarm(0, true);
		// Only slots 0 and 3 are scheduled here; slot 2 is switched on but gets its alarm only
		// when the message re-arms the slots.
		AlarmAPI.SetAlarm(3, true);		// saved with no day: the message switches it off and cancels it

		ShadowAlarmManager.ScheduledAlarm due = alarms().getNextScheduledAlarm();
		// Firing the PendingIntent by hand stands for the alarm going off.
		due.operation.send();
		TestApp.idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlarmMessage.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());

		ActivityController<AlarmMessage> message = Robolectric.buildActivity(AlarmMessage.class, started).setup();
		// The message scheduled every switched-on slot that has a day: slot 0 in 30 minutes and
		// slot 2 in 60. Slot 3 has no day, so it is not among them.
		assertEquals(List.of("0@30", "2@60"), scheduled(t0));
		assertFalse(mSP.getBoolean("#ALARM_SWITCH_3", true));

		message.get().findViewById(R.id.ibAlarmMessage_Exit).performClick();
		assertTrue(message.get().isFinishing());
	}

	/** Whether the timer was cancelled: a cancelled timer takes no task; a live one is cancelled here. */
	private static boolean cancelled(Timer timer) {
		try {
			// Schedules a task ten minutes ahead, which never runs before the cancel below; a
			// cancelled Timer throws IllegalStateException instead of taking it.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 600000);
		} catch (IllegalStateException e) {
			return true;
		}
		// A live timer is cancelled here, so the probe leaves no thread behind.
		timer.cancel();
		return false;
	}

	@Test
	public void messageStartedAgainOrLeftWithBackLeavesNoWatchdogBehind() {
		ActivityController<AlarmMessage> message = Robolectric.buildActivity(AlarmMessage.class).setup();
		Timer first = ReflectionHelpers.getField(message.get(), "mDataTimer");
		// Restarting the message makes a new mDataTimer, read again below.
		message.pause().stop().restart().resume();
		Timer second = ReflectionHelpers.getField(message.get(), "mDataTimer");
		message.get().onBackPressed();
		message.pause().stop().destroy();
		// Both timers must be cancelled: the first when the message restarted, the second when
		// back was pressed.
		assertTrue(cancelled(first));
		assertTrue(cancelled(second));
	}

	@Test
	public void listSwitchTogglesTheTappedRowsSlotAndSchedulesItsNewState() {
		long t0 = localNow(Calendar.TUESDAY, 10, 0);
		slot(2, "08:15", "1111111", false);
		Activity activity = Robolectric.setupActivity(Activity.class);
		// The app has no row layout for the alarm list: these rows are the menu list's, its text made the switch.
		LayoutInflater inflater = LayoutInflater.from(activity).cloneInContext(activity);
		// Every TextView in the menu row layout is replaced by an ImageButton with the switch's
		// id, so each row has the view the adapter looks for.
		inflater.setFactory((name, context, attrs) -> {
			if (!name.equals("TextView"))
				return null;
			ImageButton b = new ImageButton(context);
			b.setId(R.id.ibAlarmSwitch);
			return b;
		});
		// Only the inflater is swapped; every other service comes from the activity.
		Context rows = new ContextWrapper(activity) {
			@Override
			public Object getSystemService(String name) {
				return Context.LAYOUT_INFLATER_SERVICE.equals(name) ? inflater : super.getSystemService(name);
			}
		};
		ListView list = new ListView(activity);
		// The four maps are all empty, so nothing but its position tells a row's slot apart.
		list.setAdapter(new AlarmAdapter(rows, Collections.nCopies(4, new HashMap<String, Object>()), R.layout.list_style_menu, new String[0], new int[0]));
		// A list 60 pixels high cannot show all four rows, so the scroll below really moves and
		// child 0 is position 2, not 0.
		activity.setContentView(list, new ViewGroup.LayoutParams(200, 60));
		list.setSelection(2);		// scrolled: the first row shown is slot 2
		TestApp.idle();

		assertEquals(2, list.getFirstVisiblePosition());
		// Child 0 is the first visible row, which is slot 2; a tap must reach slot 2, not slot 0.
		View button = list.getChildAt(0).findViewById(R.id.ibAlarmSwitch);
		button.performClick();
		assertTrue(button.isSelected());
		assertTrue(mSP.getBoolean("#ALARM_SWITCH_2", false));
		// Slot 0 is never written, so the adapter went by list position and not by child index.
		assertFalse(mSP.contains("#ALARM_SWITCH_0"));
		// Every day is on, so the next 08:15 is Wednesday's: 1335 minutes after Tuesday 10:00.
		assertEquals(List.of("2@1335"), scheduled(t0));
		button.performClick();
		assertFalse(mSP.getBoolean("#ALARM_SWITCH_2", true));
		// The second tap switches the slot off and cancels its alarm, leaving none.
		assertEquals(List.of(), scheduled(t0));
	}

	@Test
	public void offsetCountsToTheNextDayOnAndTodayWhileItsTimeIsAhead() {
		localNow(Calendar.TUESDAY, 10, 0);
		// Each key below is "hours/minutes" until the slot's next time. Tuesday 10:00 to Thursday
		// 23:00 is 61 hours.
		slot(0, "23:00", "0000100", true);		// only Thursday
		// Tuesday is on and 23:00 is still ahead, so today counts: 13 hours.
		slot(1, "23:00", "0110000", true);		// Monday and today
		// Thursday 09:00 is 2 days less 1 hour away, which is 47 hours.
		slot(2, "09:00", "0000100", true);		// Thursday, time already past today
		slot(3, "23:00", "0000000", true);		// no day
		assertEquals("61/0", AlarmAPI.GetAlarmOffsetKey(0));
		assertEquals("13/0", AlarmAPI.GetAlarmOffsetKey(1));
		assertEquals("47/0", AlarmAPI.GetAlarmOffsetKey(2));
		// With no day on, the offset is counted to 23:00 today, the same 13 hours as slot 1.
		assertEquals("13/0", AlarmAPI.GetAlarmOffsetKey(3));
	}
}
