/*
 * Tests the app's jobs with the blood-pressure meter from start to finish under Robolectric. Each
 * test installs FakeMeter instances and may seed the paired state with paired(). It then launches
 * MainActivity (or SetupActivity), clicks views, types codes into CommInputDlg and answers
 * dialogs. The app's results arrive over time, so most checks poll with TestApp.waitFor, which
 * keeps running the main looper for a set time. Outcomes are read from the app's preference file,
 * from LAST_CONNECTED_ADDR in the BP01 file and from the row count of the AVE1100 table.
 */
package torvinor.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.meter.FakeMeter;
import torvinor.apk.Data.DataCenter;
import torvinor.apk.Data.Table_AVE1100;
import torvinor.apk.Menu.MainMenu;
import torvinor.apk.Menu.Setup;

/** The jobs that talk to the blood-pressure meter, through MainActivity and BP01Main as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class MeterTest {
	/**
	 * Every meter a test installs goes through install(), so tearDown can stop each one, even
	 * after a failed assertion.
	 */
	private final List<FakeMeter> meters = new ArrayList<>();
	/**
	 * Set by launch() and by the login test, so tearDown knows which activity to pause; it stays
	 * null in the SetupActivity test, which ends its own controller.
	 */
	private MainActivity activity;

	/** Pauses the app (BP01Main drops its link, receivers and timers), takes the meters out of range. */
	@After
	public void tearDown() {
		// The activity is paused before the meters stop, so the app drops its link while the
		// meters still answer.
		if (activity != null)
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		for (FakeMeter m : meters)
			m.stop();
		// Runs what the pause and the stops posted to the main looper, so none of it leaks into
		// the next test.
		TestApp.idle();
	}

	@Test
	public void pairsFirstMeterFromBleSetupPage() {
		// One code and two stored records; the download after the code is entered must therefore
		// leave exactly two rows.
		FakeMeter meter = install(new FakeMeter("1234").birthday(1, "1960/5/1")
				.record(0, 128, 82, 72, 180, 240, "2024/3/1 07:45:00")
				.record(1, 135, 88, 68, 205, 262, "2024/3/2 21:10:00"));
		// A null intent starts the app from the launcher intent, with no pairing stored.
		MainActivity a = launch(null);
		click(a, R.id.btnToolsBar_UseApp);
		click(a, R.id.btnOption1_BLESetup);
		assertTrue(a.findViewById(R.id.llBP01Setup_Step1).isShown());

		click(a, R.id.btnNextBar_Next);
		// The setup fragment removes itself once pairing is done; waiting for it to go also proves
		// the main page came back.
		assertTrue(TestApp.waitFor(3000, () -> a.getFragmentManager().findFragmentByTag(BP01Setup.NAME) == null));
		assertTrue(a.findViewById(R.id.rlBP01Main_Normal).isShown());
		// Pairing alone writes the meter's address into the BP01 file, before any code is given.
		assertEquals(meter.getAddress(), meterPrefs().getString("LAST_CONNECTED_ADDR", null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // BP01Setup's delayed code check

		// the app's default code does not open this meter: the code dialog asks for it
		enterCode(a, "1234");
		// Both parts are needed: the row count can reach 2 while the SystemBusy fragment still
		// shows, and the checks below expect the download to be over.
		assertTrue(TestApp.waitFor(5000, () -> rows() == 2 && !busy(a)));
		assertEquals("1960/5/1", prefs().getString("USER1_BIRTHDAY", null));
		// Once the code is accepted and the data downloaded, the app marks itself as set up.
		assertTrue(prefs().getBoolean("SP_KEY_HAS_BEEN_SET", false));
		assertEquals(View.GONE, a.findViewById(R.id.tvNoData).getVisibility());
	}

	@Test
	public void pairedMeterDownloadsOnResumeAndOnUpdate() {
		// Birthdays only for users 1 and 4, so the download must store empty strings for users 2
		// and 3.
		FakeMeter meter = install(new FakeMeter("1234").birthday(1, "1960/5/1").birthday(4, "1988/12/24")
				.record(0, 128, 82, 72, 180, 240, "2024/3/1 07:45:00")
				.record(3, 135, 88, 68, 205, 262, "2024/3/2 21:10:00"));
		// Seeding the paired state makes launch connect and download at once, with no setup page.
		paired(meter, "1234");
		MainActivity a = launch(null);
		assertTrue(TestApp.waitFor(5000, () -> rows() == 2 && !busy(a)));
		assertEquals("1960/5/1", prefs().getString("USER1_BIRTHDAY", null));
		// A user with no birthday on the meter is stored as an empty string, not left missing.
		assertEquals("", prefs().getString("USER2_BIRTHDAY", null));
		assertEquals("", prefs().getString("USER3_BIRTHDAY", null));
		assertEquals("1988/12/24", prefs().getString("USER4_BIRTHDAY", null));

		// a new measurement: the update button downloads it, and the two stored ones are not added again
		meter.record(0, 118, 76, 70, 160, 220, "2024/3/4 08:00:00");
		a.findViewById(R.id.ibFunctionBar_Update).performClick();
		// The check's own thread reads DATE_TIME and only then queues the read, while the stand-in answers at
		// once: the main looper waits a moment so the answer finds its read queued (the app spins 200 ms for it).
		sleep(50);
		// Three rows, not four, shows that the two records already stored were skipped and only
		// the new one was added.
		assertTrue(TestApp.waitFor(5000, () -> rows() == 3 && !busy(a)));
	}

	@Test
	public void wrongStoredCodeAsksForTheRightOne() {
		install(new FakeMeter("1234").record(0, 128, 82, 72, 180, 240, "2024/3/1 07:45:00"));
		// The stored code differs from the meter's own, so the first connect fails verification.
		paired(meters.get(0), "1111");
		MainActivity a = launch(null);
		// A wrong code shows this error dialog first; only after it is dismissed does the code
		// dialog appear.
		AlertDialog error = latestDialog(a.getString(R.string.Data_Verify_Message_password_error));
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();

		// An empty code is rejected: the dialog stays open for a second try.
		enterCode(a, "");
		assertTrue(a.getFragmentManager().findFragmentByTag(CommInputDlg.NAME).isVisible());
		enterCode(a, "1234");
		assertTrue(TestApp.waitFor(5000, () -> rows() == 1 && !busy(a)));
		// The accepted code replaces the wrong one as the stored active code.
		assertEquals("1234", prefs().getString(BP01Main.SP_KEY_ACTIVE_CODE, null));
	}

	@Test
	public void tagOfAnotherMeterSwitchesToIt() {
		FakeMeter paired = install(new FakeMeter("1234"));
		// A second meter, with its own code and address, that only the NFC tag points to.
		FakeMeter tagged = install(new FakeMeter("5678", "C0:11:22:33:44:66"));
		paired(paired, "1234");
		byte[] payload = {6, (byte) 0xC0, 0x11, 0x22, 0x33, 0x44, 0x66};
		MainActivity a = launch(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] {new NdefMessage(NdefRecord.createMime("application/torvinor.apk", payload))}));

		// The tag leads to a confirmation dialog; pressing OK lets the app drop the paired meter
		// and look for the tagged one.
		latestDialog(a.getString(R.string.Dialog_NFC_touch)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper posts due within 100 ms of the click, so BP01Main has started the
		// switch before the wait below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		BP01Main main = (BP01Main) a.getFragmentManager().findFragmentByTag(BP01Main.NAME);
		assertTrue(TestApp.waitFor(3000, main::IsBLEConnected));
		// After the switch the BP01 file holds the tagged meter, while the app keeps the old
		// address as the previous one.
		assertEquals(tagged.getAddress(), meterPrefs().getString("LAST_CONNECTED_ADDR", null));
		assertEquals(paired.getAddress(), prefs().getString(BP01Main.SP_KEY_PREVIOUS_BLE_ADDR, null));
		// The code is marked as not set, because the tagged meter's code has not been entered yet.
		assertFalse(prefs().getBoolean(BP01Main.SP_KEY_ACTIVE_CODE_SET, true));
	}

	@Test
	public void tagOfPairedMeterConnectsItAlone() {
		// Only the other meter is in range at first; the paired meter joins later.
		install(new FakeMeter("5678", "C0:11:22:33:44:66"));
		FakeMeter paired = new FakeMeter("1234").record(0, 128, 82, 72, 180, 240, "2024/3/1 07:45:00");
		// The paired meter is seeded but not yet installed, so for now it cannot be found.
		paired(paired, "1234");
		byte[] payload = {6, (byte) 0xC0, 0x11, 0x22, 0x33, 0x44, 0x55};
		MainActivity a = launch(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] {new NdefMessage(NdefRecord.createMime("application/torvinor.apk", payload))}));
		// A condition that is never true just runs the looper for one second of real time.
		TestApp.waitFor(1000, () -> false); // only the other meter advertises meanwhile
		// Only now does the paired meter come into range; the app must connect to it and not to
		// the meter that was advertising the whole time.
		install(paired);
		assertTrue(TestApp.waitFor(5000, () -> rows() == 1 && !busy(a)));
		// The stored address is still the paired meter's, so the tag did not start a switch to the
		// other meter.
		assertEquals(paired.getAddress(), meterPrefs().getString("LAST_CONNECTED_ADDR", null));
	}

	@Test
	public void tagWhileLoginHasTheMainPageRemovedConnectsWhenItComesBack() {
		FakeMeter tagged = install(new FakeMeter("5678", "C0:11:22:33:44:66"));
		// Uses the controller directly, because the test has to deliver a new intent and pause and
		// resume the same activity.
		ActivityController<MainActivity> c = TestApp.start(TestApp.launcherIntent());
		MainActivity a = activity = c.get();
		click(a, R.id.btnToolsBar_Login);
		// The login page takes BP01Main away, so the tag arrives with no main page to handle it.
		assertNull(a.getFragmentManager().findFragmentByTag(BP01Main.NAME));
		byte[] payload = {6, (byte) 0xC0, 0x11, 0x22, 0x33, 0x44, 0x66};
		c.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] {new NdefMessage(NdefRecord.createMime("application/torvinor.apk", payload))}));
		c.pause().resume(); // back from the login screen
		// Once the main page is back, the delayed tag is acted on and the tagged meter is stored
		// as connected.
		assertTrue(TestApp.waitFor(3000, () -> tagged.getAddress().equals(meterPrefs().getString("LAST_CONNECTED_ADDR", null))));
	}

	@Test
	public void setupPageChangesCodeAndClearsPairing() {
		FakeMeter meter = install(new FakeMeter("1234").record(0, 128, 82, 72, 180, 240, "2024/3/1 07:45:00"));
		paired(meter, "1234");
		MainActivity a = launch(null);
		assertTrue(TestApp.waitFor(5000, () -> rows() == 1 && !busy(a)));

		openSetup(a);
		// A selected check icon means the page sees a paired meter.
		assertTrue(a.findViewById(R.id.ivSetup_Checked).isSelected());
		click(a, R.id.btnSetup_ChangePassword);
		assertTrue(a.findViewById(R.id.rlSetup_ChangePassword).isShown());
		// Cancel closes the change form and shows the release button again.
		click(a, R.id.btnToolsBar_Cancel);
		assertFalse(a.findViewById(R.id.rlSetup_ChangePassword).isShown());
		assertTrue(a.findViewById(R.id.Setup_Release).isShown());

		click(a, R.id.btnSetup_ChangePassword);
		type(a, R.id.etOldField_Old, "1234");
		// Typing into the new field moves focus away from the old one, which starts the check of
		// the old code.
		type(a, R.id.etNewField_New, "5678"); // leaving the old field checks the old code on the meter
		TextView verdict = a.findViewById(R.id.tvChangePassoword_Error);
		assertTrue(TestApp.waitFor(2000, verdict::isShown));
		assertEquals(a.getString(R.string.Setup_device_change_code_message_Old_Password_OK), verdict.getText().toString());
		type(a, R.id.etConfirmField_Confirm, "5678");
		// The Change button is enabled only after the old code is confirmed and the two new fields
		// match.
		assertTrue(a.findViewById(R.id.btnToolsBar_Change).isEnabled());
		click(a, R.id.btnToolsBar_Change);
		// The new code is written to the meter itself as well as stored, and the setup page then
		// closes.
		assertEquals("5678", meter.getCode());
		assertEquals("5678", prefs().getString(BP01Main.SP_KEY_ACTIVE_CODE, null));
		assertNull(a.getFragmentManager().findFragmentByTag(Setup.NAME));

		openSetup(a);
		// Tapping the selected icon asks to release the pairing; the OK below confirms it.
		click(a, R.id.ivSetup_Checked);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// Releasing removes the address from the BP01 file and stores the code "8888" as the
		// active code; the page then hides the change button.
		assertNull(meterPrefs().getString("LAST_CONNECTED_ADDR", null));
		assertEquals("8888", prefs().getString(BP01Main.SP_KEY_ACTIVE_CODE, null));
		assertFalse(a.findViewById(R.id.ivSetup_Checked).isSelected());
		assertEquals(View.GONE, a.findViewById(R.id.btnSetup_ChangePassword).getVisibility());
	}

	@Test
	public void setupActivityTurnsBluetoothOnPairsAndStoresFourUsersAndRecords() {
		FakeMeter meter = install(new FakeMeter("1234").birthday(1, "1960/5/1").birthday(4, "1988/12/24")
				.record(0, 128, 82, 72, 180, 240, "2024/3/1 07:45:00")
				.record(3, 135, 88, 68, 205, 262, "2024/3/2 21:10:00"));
		// Bluetooth starts switched off, so SetupActivity must ask for it.
		BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(false);
		// The LocalBroadcastManager instance lasts for the whole JVM; clearing it drops receivers
		// left by earlier tests. TestApp.start does the same, but it is not used here.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ActivityController<SetupActivity> c = Robolectric.buildActivity(SetupActivity.class).setup();
		SetupActivity s = c.get();
		// This broadcast makes SetupActivity show the Bluetooth dialog; its OK button switches the
		// adapter on.
		LocalBroadcastManager.getInstance(s).sendBroadcast(new Intent("torvinor.apk.MSG_TO_DO"));
		TestApp.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertTrue(adapter.isEnabled());

		s.findViewById(R.id.btnNextBar_Next).performClick(); // scans and pairs
		assertTrue(TestApp.waitFor(3000, () -> s.findViewById(R.id.rlBP01Setup_Step2).isShown()));
		s.findViewById(R.id.btnNextBar_Next).performClick(); // four birthdays, then the records
		// SetupActivity finishes itself once the birthdays and records are stored, which is the
		// signal that the download is over.
		assertTrue(TestApp.waitFor(5000, s::isFinishing));
		assertEquals("1960/5/1", prefs().getString("USER1_BIRTHDAY", null));
		assertEquals("1988/12/24", prefs().getString("USER4_BIRTHDAY", null));
		assertEquals(2, rows());
		assertEquals(meter.getAddress(), meterPrefs().getString("LAST_CONNECTED_ADDR", null));
		// Ended by hand, because tearDown only pauses the MainActivity held in activity.
		c.pause().stop().destroy();
	}

	private MainActivity launch(Intent intent) {
		activity = intent == null ? TestApp.launch() : TestApp.launch(intent);
		return activity;
	}

	private FakeMeter install(FakeMeter meter) {
		meters.add(meter);
		// Returns what install() on the meter returns, so a test can build, track and install a
		// meter in one expression.
		return meter.install();
	}

	/** The state a pairing leaves: the meter's address in BP01's file, its code stored and set. */
	private static void paired(FakeMeter meter, String code) {
		// commit() writes at once, so the app reads the paired state as soon as it starts.
		meterPrefs().edit().putString("LAST_CONNECTED_ADDR", meter.getAddress()).commit();
		prefs().edit().putString(BP01Main.SP_KEY_ACTIVE_CODE, code).putBoolean(BP01Main.SP_KEY_ACTIVE_CODE_SET, true)
				.putBoolean(BP01Main.SP_KEY_HAS_BEEN_SET, true).commit();
	}

	/** The menu button, then the menu's device setup item. */
	private static void openSetup(MainActivity a) {
		click(a, R.id.ibFunctionBar_Menu);
		assertTrue(TestApp.waitFor(2000, () -> a.getFragmentManager().findFragmentByTag(MainMenu.NAME) != null));
		ListView menu = a.findViewById(R.id.lvMainMenu_Menu);
		// Each menu item is a Map whose "item_name" is compared with the setup label;
		// performItemClick with a null view runs the list's item listener for that position.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (a.getString(R.string.Navigator_Setup_device).equals(((Map<?, ?>) menu.getAdapter().getItem(i)).get("item_name")))
				menu.performItemClick(null, i, i);
		TestApp.idle();
		// Only the Setup fragment being visible proves that the menu item was found and clicked.
		assertTrue(a.getFragmentManager().findFragmentByTag(Setup.NAME).isVisible());
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupted sleep fails the test instead of cutting the wait short.
			throw new AssertionError(e);
		}
	}

	private static void click(MainActivity a, int id) {
		a.findViewById(id).performClick();
		// Runs what the click posted before the caller checks the screen.
		TestApp.idle();
	}

	/** Focuses the field, as a tap does, and types the text. */
	private static void type(MainActivity a, int id, String text) {
		EditText field = a.findViewById(id);
		field.requestFocus();
		shadowOf(a).setCurrentFocus(field); // Robolectric's activity tracks focus only through this
		field.setText(text);
		// Runs the focus and text listeners' posts, for example the old-code check when focus
		// leaves a field.
		TestApp.idle();
	}

	/** Types the code into the code dialog (CommInputDlg) once it shows and presses OK. */
	private static void enterCode(MainActivity a, String code) {
		// The dialog can show late, after a connection attempt, so this waits for it for up to
		// three seconds.
		assertTrue(TestApp.waitFor(3000, () -> a.getFragmentManager().findFragmentByTag(CommInputDlg.NAME) != null));
		// getDialog() of the DialogFragment gives the views to type into and to click.
		Dialog d = ((CommInputDlg) a.getFragmentManager().findFragmentByTag(CommInputDlg.NAME)).getDialog();
		((EditText) d.findViewById(R.id.etCommInputDlg_Input)).setText(code);
		d.findViewById(R.id.btnToolsBar_OK).performClick();
		TestApp.idle();
	}

	private static AlertDialog latestDialog(String message) {
		// Matches on the message, so a dialog still showing from an earlier step is not returned
		// by mistake.
		assertTrue(TestApp.waitFor(3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static boolean busy(MainActivity a) {
		// The SystemBusy fragment is shown while the app works with the meter; it being gone means
		// the work is over.
		return a.getFragmentManager().findFragmentByTag(SystemBusy.NAME) != null;
	}

	private static long rows() {
		// A new DataCenter on each call reads what the app has committed so far; it is closed
		// again before returning.
		DataCenter db = new DataCenter(RuntimeEnvironment.getApplication());
		long n = DatabaseUtils.queryNumEntries(db.getReadableDatabase(), new Table_AVE1100().GetTableName());
		db.close();
		return n;
	}

	private static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; this is the app's own file, which paired() also writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences(BP01System.PREFERENCES, 0);
	}

	private static SharedPreferences meterPrefs() {
		// The file that holds LAST_CONNECTED_ADDR, apart from the app's preferences.
		return RuntimeEnvironment.getApplication().getSharedPreferences("COM.SDK.HEALTHKITS.BLOODPRESSURE.BP01", 0);
	}
}
