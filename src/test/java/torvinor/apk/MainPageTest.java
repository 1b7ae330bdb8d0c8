/*
 * Drives MainActivity through Robolectric to check the main page: the welcome and selection
 * screens, the user picker in the title, the Back key order, the menu and tool bar pages,
 * screenshot sharing, and the auto share offered after a meter download. Each test seeds shared
 * preferences and stored records through MainPageHelp before start launches the activity. It then
 * clicks views, presses keys and advances the main looper clock with idle. Started activities are
 * read from the application's queue, and tearDown stops the fake meter before ending the activity.
 */
package torvinor.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torvinor.apk.MainPageHelp.*;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.meter.FakeMeter;
import torvinor.apk.Charting.ChartFragment;
import torvinor.apk.Data.DataCenter;
import torvinor.apk.Menu.About;
import torvinor.apk.Menu.Setup;
import torvinor.apk.Menu.ShareSetting;
import torvinor.apk.Menu.TermsofService;
import torvinor.apk.Menu.Units;
import torvinor.apk.Menu.UserDefine;
import torvinor.apk.Menu.WebService.WSActivity;
import torvinor.apk.ToolBar.Alarm;
import torvinor.apk.ToolBar.History;

/** The main page: welcome, users, back key, menu, share (jobs.md, main-ble area J6, J7, J11 to J13, J16). */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
	/**
	 * Set by start; tearDown ends the activity only when a test has launched it.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity a;
	/**
	 * Only the auto share test installs a meter; it is stopped before the activity is ended.
	 */
	private FakeMeter meter;

	@After
	public void tearDown() {
		if (meter != null)
			meter.stop();
		if (controller != null)
			end(controller);
	}

	private void start() {
		controller = launch();
		a = controller.get();
	}

	private int visibility(int id) {
		return a.findViewById(id).getVisibility();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private Fragment page(String tag) {
		return a.getFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Each call takes the next queued intent off the queue, so a later call sees only newer starts
	 * and returns null when nothing was started.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void welcomeLeadsToSelectionDataInputAndLogin() {
		start();
		assertEquals(View.VISIBLE, visibility(R.id.rlBP01Main_Welcome));
		// Login leaves the main page: a web service screen with the login action starts and the
		// main page fragment is removed.
		a.findViewById(R.id.btnToolsBar_Login).performClick();
		idle(10);
		Intent login = nextStarted();
		assertEquals(WSActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("action_ws_login", login.getAction());
		assertNull(page(BP01Main.NAME));
		// Back from the login screen: the main page comes again
		controller.pause().resume();
		idle(10);

		// With no paired meter, Use the app shows the selection screen. Both the Back key and the
		// screen's own back button return to welcome.
		a.findViewById(R.id.btnToolsBar_UseApp).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.rlBP01Main_Selection));
		assertEquals(View.INVISIBLE, visibility(R.id.rlBP01Main_Welcome));
		back(a);
		assertEquals(View.VISIBLE, visibility(R.id.rlBP01Main_Welcome));
		a.findViewById(R.id.btnToolsBar_UseApp).performClick();
		a.findViewById(R.id.ibSelection_Back).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.rlBP01Main_Welcome));
		a.findViewById(R.id.btnToolsBar_UseApp).performClick();
		// Data input opens History with the input flag set, so its editor shows at once.
		a.findViewById(R.id.btnOption2_DataInput).performClick();
		idle(10);
		Fragment history = page(History.NAME);
		assertTrue(history.getArguments().getBoolean(BP01Main.BUNDLE_KEY_INPUT));
		assertEquals(View.VISIBLE, history.getView().findViewById(R.id.rlHistory_Editor).getVisibility());
	}

	@Test
	public void pickUserFromTitle() {
		// The set flag skips the welcome screen; the name is stored under the key of the third
		// user.
		prefs().edit().putBoolean(BP01Main.SP_KEY_HAS_BEEN_SET, true).putString("USER3_NAME", "Carol").commit();
		// User 0 has one record and user 2 has two; the page shows the newest record of the picked
		// user.
		record(0, 120, 80, 70, 80, 250, secs(2025, 6, 1, 8, 0));
		record(2, 131, 81, 71, 81, 251, secs(2025, 6, 2, 8, 0));
		record(2, 132, 82, 72, 82, 252, secs(2025, 6, 3, 8, 0));
		start();
		assertEquals("User 1", text(R.id.tvTitle_UserName));
		ListView users = a.findViewById(R.id.lvAnimat_UserIDList);

		a.findViewById(R.id.tvTitle_UserName).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.flNormal_Animat));
		assertFalse(a.findViewById(R.id.ibFunctionBar_Menu).isClickable());
		// Four rows, one per user 0 to 3, and the menu button is locked while the list is open.
		assertEquals(4, users.getCount());
		// Row 2 is user 2, whose name and third-user icon come from that key. Once the looper has
		// run, the page shows the later record, 132/82 on the third day at 08:00.
		clickItem(users, 2);
		assertEquals(View.INVISIBLE, visibility(R.id.flNormal_Animat));
		assertEquals("Carol", text(R.id.tvTitle_UserName));
		assertEquals(R.drawable.bp_user3, shadowOf(((ImageView) a.findViewById(R.id.ivTitle_User)).getDrawable()).getCreatedFromResId());
		idle(20);
		assertEquals("2025/06/03 08:00", text(R.id.tvDateTime));
		assertEquals("132/82 mmHg", text(R.id.tvBP));
		assertEquals(View.GONE, visibility(R.id.tvNoData));

		// A user without records: the no-data text; a tap beside the open list keeps the user
		a.findViewById(R.id.ivTitle_User).performClick();
		// Row 1 has no records, so the default name shows together with the no-data text.
		clickItem(users, 1);
		assertEquals("User 2", text(R.id.tvTitle_UserName));
		assertEquals(View.VISIBLE, visibility(R.id.tvNoData));
		// The arrow reopens the list; a tap on the overlay then closes it, keeps the user and
		// unlocks the menu.
		a.findViewById(R.id.ibTitle_Arrow).performClick();
		a.findViewById(R.id.flNormal_Animat).performClick();
		assertEquals(View.INVISIBLE, visibility(R.id.flNormal_Animat));
		assertEquals("User 2", text(R.id.tvTitle_UserName));
		assertTrue(a.findViewById(R.id.ibFunctionBar_Menu).isClickable());
	}

	private DrawerLayout drawer() {
		return a.findViewById(R.id.dlMenuBox);
	}

	private void openMenu() {
		a.findViewById(R.id.ibFunctionBar_Menu).performClick();
		settle(a);
		assertTrue(drawer().isDrawerOpen(Gravity.LEFT));
	}

	@Test
	public void backKeyClosesOverlaysThenMenuThenLeavesOnSecondPress() {
		start();
		// "Use the app" once the meter is paired (as BP01 stores it) goes to the chart
		RuntimeEnvironment.getApplication().getSharedPreferences("COM.SDK.HEALTHKITS.BLOODPRESSURE.BP01", 0).edit()
				.putString("LAST_CONNECTED_ADDR", FakeMeter.DEFAULT_ADDRESS).commit();
		// With a last connected address in the SDK preferences, Use the app skips selection and
		// puts the chart inside the main page. There are no records yet, so the no-data text
		// shows.
		a.findViewById(R.id.btnToolsBar_UseApp).performClick();
		idle(10);
		assertEquals(View.VISIBLE, visibility(R.id.rlBP01Main_Normal));
		assertNotNull(((BP01Main) page(BP01Main.NAME)).getChildFragmentManager().findFragmentByTag(ChartFragment.NAME));
		assertEquals(View.VISIBLE, visibility(R.id.tvNoData));

		// Back closes one layer per press: first the user list, then the day and night picker,
		// then the drawer, and only then reaches the exit logic.
		a.findViewById(R.id.tvTitle_UserName).performClick();
		back(a);
		assertEquals(View.INVISIBLE, visibility(R.id.flNormal_Animat));
		assertTrue(a.findViewById(R.id.ibFunctionBar_Menu).isClickable());
		a.findViewById(R.id.imgviewDayNight).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.flNormal_DayNight));
		back(a);
		assertEquals(View.INVISIBLE, visibility(R.id.flNormal_DayNight));
		openMenu();
		back(a);
		settle(a);
		assertFalse(drawer().isDrawerOpen(Gravity.LEFT));

		// The first press only shows the exit toast. After 4100 ms the next press counts as a
		// first press again and shows a second toast; only an immediate press after that finishes
		// the activity.
		back(a);
		assertEquals(a.getString(R.string.Exit_twice_back_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		idle(4100);
		back(a);
		assertFalse(a.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
		back(a);
		assertTrue(a.isFinishing());
	}

	/**
	 * Picking a row must also close the drawer.
	 */
	private void pickMenu(int name) {
		MainPageHelp.pickMenu(a, name);
		assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
	}

	/** The page is on screen; the Back key closes it. */
	private void checkPage(String tag) {
		Fragment page = page(tag);
		// The tag serves as the failure message, naming the page that did not show.
		assertTrue(tag, page.isVisible());
		back(a);
		idle(10);
		assertNull(page(tag));
	}

	@Test
	public void menuAndToolBarOpenTheirPages() {
		prefs().edit().putBoolean(BP01Main.SP_KEY_HAS_BEEN_SET, true).commit();
		start();
		openMenu();
		// Eight rows: six open the fragments checked below, and the last two start the web service
		// screen.
		assertEquals(8, ((ListView) a.findViewById(R.id.lvMainMenu_Menu)).getCount());
		back(a);
		settle(a);

		pickMenu(R.string.Navigator_User_define);
		checkPage(UserDefine.NAME);
		pickMenu(R.string.Navigator_Units);
		checkPage(Units.NAME);
		pickMenu(R.string.Navigator_Terms_of_Service);
		checkPage(TermsofService.NAME);
		pickMenu(R.string.Navigator_about);
		checkPage(About.NAME);
		pickMenu(R.string.Navigator_Setup_device);
		checkPage(Setup.NAME);
		pickMenu(R.string.Navigator_Share_settings);
		checkPage(ShareSetting.NAME);
		// Tool bar pages close with Back like the menu pages. History opened from the tool bar has
		// the input flag off, unlike Data input on the selection screen.
		a.findViewById(R.id.ibToolsBar_Alarm).performClick();
		idle(10);
		checkPage(Alarm.NAME);
		a.findViewById(R.id.ibToolsBar_History).performClick();
		idle(10);
		assertFalse(page(History.NAME).getArguments().getBoolean(BP01Main.BUNDLE_KEY_INPUT));
		checkPage(History.NAME);

		pickMenu(R.string.Navigator_Backup_and_Recovery);
		Intent backup = nextStarted();
		assertEquals(WSActivity.class.getName(), backup.getComponent().getClassName());
		assertEquals("action_ws_backup_restore", backup.getAction());
		pickMenu(R.string.Login_title);
		assertEquals("action_ws_login", nextStarted().getAction());
	}

	@Test
	public void shareOffersAScreenshot() {
		prefs().edit().putBoolean(BP01Main.SP_KEY_HAS_BEEN_SET, true).commit();
		record(0, 120, 80, 70, 80, 250, secs(2025, 6, 1, 8, 0));
		start();
		// Share writes a PNG screenshot file and offers it through a chooser that wraps
		// ACTION_SEND.
		a.findViewById(R.id.ibToolsBar_Share).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		File shot = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(shot.getName().startsWith("bp01ScreenShot_"));
		assertTrue(shot.length() > 0);
		// A second tap within a second shares nothing
		a.findViewById(R.id.ibToolsBar_Share).performClick();
		assertNull(nextStarted());
		// After 1000 ms of looper time, a tap shares again.
		idle(1000);
		a.findViewById(R.id.ibToolsBar_Share).performClick();
		assertNotNull(nextStarted());
	}

	/**
	 * Time text in the fake meter's form: today's date at hour 0 and the given minute, so minute 2
	 * gives year/month/day 0:2:0.
	 */
	private static String today(int minute) {
		Calendar c = Calendar.getInstance();
		return String.format("%d/%d/%d 0:%d:0", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), minute);
	}

	/** The meter holds one more record of today; the app, opened again, downloads it. */
	private void download(int sys, int minute, int rows) {
		meter.record(0, sys, 80, 70, 150, 200, today(minute));
		// Pause and resume start a new download. The row count covers every user, so each call
		// passes the running total.
		controller.pause().resume();
		waitForRows(rows);
	}

	private static void waitForRows(int rows) {
		DataCenter db = new DataCenter(RuntimeEnvironment.getApplication());
		// Polls for up to 10000 ms; the idle after it lets posted main-thread work run before the
		// checks.
		assertTrue(TestApp.waitFor(10000, () -> db.GetDataCount(-1, -1, -1) == rows));
		db.close();
		idle(10);
	}

	private static boolean dialogShown() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	@Test
	public void weChatAutoShareAfterADownloadWithTodaysRecords() {
		// The active code matches the fake meter's, and the stored address lets the app download
		// the meter's record on start.
		prefs().edit().putString(BP01Main.SP_KEY_ACTIVE_CODE, "1234").putBoolean(BP01Main.SP_KEY_ACTIVE_CODE_SET, true).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("COM.SDK.HEALTHKITS.BLOODPRESSURE.BP01", 0).edit()
				.putString("LAST_CONNECTED_ADDR", FakeMeter.DEFAULT_ADDRESS).commit();
		meter = new FakeMeter("1234").record(0, 121, 80, 70, 150, 200, today(1)).install();
		start();
		waitForRows(1);
		// No app with the share target package is installed yet, so the first download offers
		// nothing.
		assertFalse(dialogShown());
		assertNull(nextStarted());

		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		// With the package installed, the next download of today's records opens the auto share
		// dialog.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
		download(122, 2, 2);
		assertTrue(dialogShown());
		ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lvAutoShare_OptionList);
		assertEquals(a.getString(R.string.Btn_select_share), options.getAdapter().getItem(0));
		assertEquals(a.getString(R.string.Btn_select_Cancel), options.getAdapter().getItem(1));
		// Settings: the Share setting page, where the auto share is turned off
		clickItem(options, 2);
		assertFalse(dialogShown());
		assertTrue(page(ShareSetting.NAME).isVisible());
		// The page's toggle turns the auto share preference off; reading false against a default
		// of true shows the key was written.
		a.findViewById(R.id.ivImageButton).performClick();
		assertFalse(prefs().getBoolean(BP01Main.SP_KEY_AUTO_SHARE_TO_WECHAT, true));
		back(a);
		// With auto share off, a download shows no dialog and starts nothing.
		download(123, 3, 3);
		assertFalse(dialogShown());
		assertNull(nextStarted());

		pickMenu(R.string.Navigator_Share_settings);
		// Toggling again turns auto share back on.
		a.findViewById(R.id.ivImageButton).performClick();
		back(a);
		download(124, 4, 4);
		assertTrue(dialogShown());
		options = ShadowDialog.getLatestDialog().findViewById(R.id.lvAutoShare_OptionList);
		// Ticking the check box and then Share sends an intent aimed at the package, whose text
		// carries the new SYS value.
		ShadowDialog.getLatestDialog().findViewById(R.id.cbAutoShare_Check).performClick();
		clickItem(options, 0);
		Intent sent = nextStarted();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.tencent.mm", sent.getPackage());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.Field_SYS, "124")));
		// "Don't show again": the next download shares at once
		download(125, 5, 5);
		assertFalse(dialogShown());
		assertTrue(nextStarted().getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.Field_SYS, "125")));
	}
}
