package torvinor.apk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: starts the app as a launcher does and waits in real time with the main looper running. */
public class TestApp {
	/** The LauncherActivity of the last start; it has finished itself, a test may end it. */
	static ActivityController<LauncherActivity> launcher;

	/**
	 * Launches LauncherActivity with the given intent and brings MainActivity up with the intent it starts;
	 * the controller lets a test end it. LocalBroadcastManager keeps one instance for the JVM: the receivers
	 * that earlier tests left registered are dropped.
	 */
	public static ActivityController<MainActivity> start(Intent launch) {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Robolectric builds the activity the intent names, so the intent is pointed at
		// LauncherActivity.
		launch.setClassName(RuntimeEnvironment.getApplication(), LauncherActivity.class.getName());
		launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup();
		// Robolectric records the start instead of performing it; that recorded intent brings up
		// MainActivity.
		Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
		idle();
		return controller;
	}

	public static MainActivity launch(Intent launch) {
		return start(launch).get();
	}

	public static MainActivity launch() {
		return launch(launcherIntent());
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean waitFor(long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// The looper runs before each check, so main-thread work the condition waits on gets
			// done.
			idle();
			if (condition.getAsBoolean())
				return true;
			// Tested after the condition, so the condition is checked at least once even with a
			// zero wait.
			if (System.currentTimeMillis() > end)
				return false;
			try {
				// Real time passes between checks for work done on other threads.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
	}
}
