package torvinor.apk;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import torvinor.apk.Data.DataCenter;
import torvinor.apk.Data.Table_AVE1100;

/** Helpers of the main page, chart and calendar tests: records, launch with its controller, touches, keys. */
class MainPageHelp {

	static SharedPreferences prefs() {
		// This is the "[BP01]" preference file that the app's settings are read from.
		return RuntimeEnvironment.getApplication().getSharedPreferences("[BP01]", 0);
	}

	/** Seconds since local 2000-01-01 of y/m/d h:min, as DATE_TIME holds them. */
	static long secs(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time's milliseconds and other fields, which would otherwise
		// skew both values.
		c.clear();
		c.set(2000, 0, 1, 0, 0, 0);
		// Both values come from the same local calendar, so the difference is in local time:
		// secs(2000, 1, 2, 0, 0) is 86400 when no clock change falls between.
		long base = c.getTimeInMillis() / 1000;
		// Calendar months start at 0.
		c.set(y, m - 1, d, h, min, 0);
		return c.getTimeInMillis() / 1000 - base;
	}

	/** Stores a meter record of user 0..3 (AVI, API times ten) as the download does. */
	static void record(int user, int sys, int dia, int pulse, int avi10, int api10, long secs) {
		Table_AVE1100 table = new Table_AVE1100();
		DataCenter db = new DataCenter(RuntimeEnvironment.getApplication());
		// This is the same 16-byte little-endian layout as the meter record. Byte 1 is 0 and the
		// temperature is 25.
		db.InsertData(table.GetTableName(), table.PackData(new byte[] {
				(byte) user, 0, (byte) sys, (byte) (sys >> 8), (byte) dia, (byte) (dia >> 8), (byte) pulse,
				(byte) avi10, (byte) (avi10 >> 8), (byte) api10, (byte) (api10 >> 8),
				(byte) secs, (byte) (secs >> 8), (byte) (secs >> 16), (byte) (secs >> 24), 25}));
		// Each call opens its own DataCenter and closes it here.
		db.close();
	}

	static ActivityController<MainActivity> launch() {
		return TestApp.start(TestApp.launcherIntent());
	}

	/** Ends the activity so that its receivers and timers do not outlive the test. */
	static void end(ActivityController<MainActivity> controller) {
		// A test may have finished the activity already; a destroyed activity cannot be paused
		// again.
		if (!controller.get().isDestroyed())
			controller.pause().stop().destroy();
	}

	/** Runs the main looper for ms of its clock. */
	static void idle(long ms) {
		// This advances the paused looper's clock and runs the tasks that fall due.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void back(MainActivity a) {
		// Only the key-down is sent; the activity handles Back there. The idle lets posted work
		// run.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(10);
	}

	/** Lets the drawer slide to its end: the frames' computeScroll calls, 16 ms apart. */
	static void settle(MainActivity a) {
		DrawerLayout drawer = a.findViewById(R.id.dlMenuBox);
		// 40 frames of 16 ms give the drawer 640 ms of clock to finish sliding.
		for (int i = 0; i < 40; i++) {
			idle(16);
			drawer.computeScroll();
		}
	}

	/** The menu button, then the drawer's row of that text. */
	static void pickMenu(MainActivity a, int name) {
		a.findViewById(R.id.ibFunctionBar_Menu).performClick();
		settle(a);
		ListView menu = a.findViewById(R.id.lvMainMenu_Menu);
		for (int i = 0; i < menu.getCount(); i++)
			if (a.getString(name).equals(((Map<?, ?>) menu.getAdapter().getItem(i)).get("item_name"))) {
				clickItem(menu, i);
				settle(a);
				return;
			}
		throw new AssertionError("no menu row " + a.getString(name));
	}

	static void clickItem(ListView list, int position) {
		// getView builds the row to pass as the clicked view; the position serves as the id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle(10);
	}

	/** A touch event with one pointer per (x, y) pair. */
	static MotionEvent event(long down, long time, int action, float... xy) {
		// An odd trailing value is dropped.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Meta and button state 0, precision 1 × 1, and device, edge flags, source and flags 0.
		return MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** One finger from (x0, y0) to (x1, y1) in steps of 10 ms. */
	static void swipe(View v, float x0, float y0, float x1, float y1, int steps) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x0, y0));
		// The moves end on (x1, y1): 4 steps from x 0 to 100 move to 25, 50, 75 and 100. With 0
		// steps there is no move at all.
		for (int i = 1; i <= steps; i++)
			v.dispatchTouchEvent(event(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps));
		v.dispatchTouchEvent(event(t, t + 10 * steps, MotionEvent.ACTION_UP, x1, y1));
		idle(20);
	}

	static void tap(View v, float x, float y) {
		// A down and an up on the same point, with no move between.
		swipe(v, x, y, x, y, 0);
	}
}
