/*
 * Runs the account web-service screens of WSActivity and the Account page end to end against an
 * AccountWebService. @Before starts it on the host, port and path of the app's own SOAP URL, so
 * the app's real client reaches it. The test's server subclass can hold one named method on a
 * latch, to test slow replies, and can swap in a fixed reply per method. Tests set up server state
 * directly through ws(), register() and loggedIn(), and drive the UI with click(), type() and
 * country(). They wait on background replies with TestApp.waitFor, polling for a page, toast or
 * dialog.
 */
package torvinor.apk.Menu.WebService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.github.mikephil.charting.charts.LineChart;

import stubs.webservice.AccountWebService;
import torvinor.apk.Data.DataCenter;
import torvinor.apk.Data.Table_AVE1100;
import torvinor.apk.MainActivity;
import torvinor.apk.R;
import torvinor.apk.SystemBusy;
import torvinor.apk.TestApp;

/** The account web-service jobs (register, log in, password, phone, backup, restore) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceJobsTest {
	/**
	 * Account strings join the country code and the phone with a dash, the form the server and the
	 * app both use.
	 */
	static final String PHONE = "13800138000", ACCOUNT = "86-" + PHONE;

	/**
	 * The Robolectric application, shared by the server setup, the preference helpers and toast or
	 * intent checks.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private AccountWebService server;
	/**
	 * Kept so stopServer can tear down the activity built by open(); it stays null in tests that
	 * use only MainActivity.
	 */
	private ActivityController<WSActivity> controller;
	/** Calls of this method wait until release is counted down; holding tells that one came. */
	private String held;
	/**
	 * A single count: once counted down, this and every later held call pass straight through.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Volatile because the server thread writes it while the test thread polls it in waitFor.
	 */
	private volatile boolean holding;
	/** Replies put in place of the server's, by method. */
	private final Map<String, String> replies = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		// a spinner tells its listener once, after layout, as on a device (not also from setSelection)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The server listens where the app's own client sends its SOAP calls, read from the same
		// string resource.
		URI url = URI.create(app.getString(R.string.web_service_soap_url));
		server = new AccountWebService(url.getHost(), url.getPort(), url.getPath()) {
			@Override
			public String call(String method, Map<String, String> p) {
				// Only the method named in held blocks; held stays null unless a test sets it, so
				// nothing blocks by default.
				if (method.equals(held)) {
					holding = true;
					try {
						release.await();
					} catch (InterruptedException e) {
						// Restores the interrupt flag and lets the call fall through to the normal
						// reply.
						Thread.currentThread().interrupt();
					}
				}
				// A canned reply replaces the server's answer entirely; the real call is then
				// never made for that method.
				return replies.containsKey(method) ? replies.get(method) : super.call(method, p);
			}
		};
		// Started before each test, so every test begins with a fresh server.
		server.start();
	}

	@After
	public void stopServer() {
		// The activity is destroyed before the server stops, so its requests do not hit a closed
		// server mid-teardown.
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop();
		// Cleared so the real spinner behaviour does not carry into other test classes.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void registerThenLoginScreenHoldsTheAccount() throws Exception {
		WSActivity a = open(WSActivity.ACTION_LOGIN);
		// WSActivity opens with a dialog whose OK must be dismissed before the login page takes
		// input.
		click(dialog(a).findViewById(R.id.btn_ok));
		click(a.findViewById(R.id.rl_login_signup));
		// The sign-up dialog's first action leads to the terms page, which must be agreed before
		// registration opens.
		click(dialog(a).findViewById(R.id.ll_login_action1));
		assertTrue(page(a) instanceof FragTOS);
		click(a.findViewById(R.id.btn_agree));
		assertTrue(page(a) instanceof FragRegister);

		country(a, R.id.spin_country);
		type(a, R.id.et_phone, PHONE);
		click(a.findViewById(R.id.btn_send_verify_code));
		// Blocks until the server has issued a code and the app reports it as verified, then types
		// that same code.
		String code = awaitCode(ACCOUNT);
		type(a, R.id.et_smscode, code);
		type(a, R.id.et_password, "pass1234");
		type(a, R.id.et_confirm_password, "pass1234");
		type(a, R.id.et_email, "ann@example.com");
		type(a, R.id.et_nickname, "Ann");
		click(a.findViewById(R.id.btn_register));
		// After a successful registration, WSActivity returns to the login page with the new phone
		// filled in.
		assertTrue(TestApp.waitFor(5000, () -> page(a) instanceof FragLogin));
		assertEquals(PHONE, ((EditText) a.findViewById(R.id.et_account)).getText().toString());
		// A result code of 0 from getTokenID shows the account exists on the server with the
		// chosen password.
		assertEquals(0, ws("getTokenID", "account", ACCOUNT, "pwd", "pass1234").getInt("ResultCode"));

		// the same phone again: the terms are agreed, registration opens at once and tells it is taken
		click(a.findViewById(R.id.rl_login_signup));
		click(dialog(a).findViewById(R.id.ll_login_action1));
		country(a, R.id.spin_country);
		type(a, R.id.et_phone, PHONE);
		click(a.findViewById(R.id.btn_send_verify_code));
		// This time no terms page appears; asking for a code for a registered phone raises the
		// "registered" toast.
		assertTrue(awaitToast(R.string.Toast_service_account_registered));
	}

	@Test
	public void loginStoresTokenAndProfileAndStartsMain() throws Exception {
		// Registered straight through ws(), so only the login UI is under test.
		register(ACCOUNT, "pass1234");
		WSActivity a = open(WSActivity.ACTION_LOGIN);
		click(dialog(a).findViewById(R.id.btn_ok));
		country(a, R.id.spin_country);
		type(a, R.id.et_account, PHONE);
		login(a, "wrong1");
		// The wrong password leaves the app logged out and on the login page.
		assertTrue(awaitToast(R.string.Toast_Invalid_account_or_password));
		assertTrue(page(a) instanceof FragLogin);
		assertFalse(Utils.isLogin(a));

		login(a, "pass1234");
		assertTrue(TestApp.waitFor(5000, a::isFinishing));
		// On success, WSActivity finishes and starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Utils.isLogin(a));
		assertTrue(Utils.isTokenValid(a));
		Utils.UserInfo info = Utils.getUserInfo(a);
		assertEquals("ann@example.com", info.email);
		assertEquals("Ann", info.nickname);
		// The profile fields match those sent by register(), so they were fetched from the server,
		// not typed.
		assertEquals("1980", info.birthyear);
		assertEquals("Taipei", info.city);
	}


	@Test
	public void forgotPasswordSetsANewOne() throws Exception {
		register(ACCOUNT, "pass1234");
		WSActivity a = open(WSActivity.ACTION_LOGIN);
		click(dialog(a).findViewById(R.id.btn_ok));
		click(a.findViewById(R.id.rl_login_signup));
		click(dialog(a).findViewById(R.id.ll_login_action2));
		assertTrue(page(a) instanceof FragForgetPassword);
		country(a, R.id.spin_country);
		type(a, R.id.et_phone, PHONE);
		click(a.findViewById(R.id.btn_send_verify_code));
		// The reset needs the code the server sent for this account.
		type(a, R.id.et_smscode, awaitCode(ACCOUNT));
		type(a, R.id.et_password, "new5678");
		type(a, R.id.et_confirm_password, "new5678");
		click(a.findViewById(R.id.btn_reset_pwd));
		assertTrue(awaitToast(R.string.Toast_Reset_password_success));
		assertTrue(TestApp.waitFor(5000, () -> page(a) instanceof FragLogin));
		assertEquals(PHONE, ((EditText) a.findViewById(R.id.et_account)).getText().toString());

		login(a, "pass1234");
		// The old password now fails and the new one succeeds, so the server really changed it.
		assertTrue(awaitToast(R.string.Toast_Invalid_account_or_password));
		login(a, "new5678");
		assertTrue(TestApp.waitFor(5000, a::isFinishing));
	}

	@Test
	public void replacePhoneNumberMovesTheAccount() throws Exception {
		register(ACCOUNT, "pass1234");
		String newPhone = "13900139000", newAccount = "86-" + newPhone;
		WSActivity a = open(WSActivity.ACTION_LOGIN);
		click(dialog(a).findViewById(R.id.btn_ok));
		click(a.findViewById(R.id.rl_login_signup));
		click(dialog(a).findViewById(R.id.ll_login_action3));
		assertTrue(page(a) instanceof FragReplaceAccount);
		country(a, R.id.spin_country1);
		type(a, R.id.et_old_phone, PHONE);
		click(a.findViewById(R.id.btn_send_verify_code1));
		// The old account's code and the new number's code are separate; each is awaited by its
		// own account string.
		type(a, R.id.et_smscode1, awaitCode(ACCOUNT));		// by email, to the old account
		country(a, R.id.spin_country2);
		type(a, R.id.et_new_phone, newPhone);
		click(a.findViewById(R.id.btn_send_verify_code2));
		type(a, R.id.et_smscode2, awaitCode(newAccount));	// by SMS, to the new number
		type(a, R.id.et_password, "pass1234");
		type(a, R.id.et_confirm_password, "pass1234");
		click(a.findViewById(R.id.btn_replace));
		assertTrue(awaitToast(R.string.Toast_Reset_phone_number_success));
		assertTrue(TestApp.waitFor(5000, () -> page(a) instanceof FragLogin));
		// The login page is refilled with the new phone, not the old one.
		assertEquals(newPhone, ((EditText) a.findViewById(R.id.et_account)).getText().toString());

		login(a, "pass1234");
		assertTrue(TestApp.waitFor(5000, a::isFinishing));
		assertEquals(newAccount, Utils.getAccount(a));
		// The old account no longer logs in: getTokenID answers 2 instead of the 0 seen on
		// success.
		assertEquals(2, ws("getTokenID", "account", ACCOUNT, "pwd", "pass1234").getInt("ResultCode"));
		// the email code's button comes back after 60 s, its page long gone
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
	}

	@Test
	public void loginWithAnUnreadableProfileStaysOnTheLoginPage() throws Exception {
		register(ACCOUNT, "pass1234");
		// A profile reply with code 0 but an empty ResultData array, so the app cannot read the
		// profile.
		replies.put("getUserInfoData", "{\"ResultCode\":0,\"ResultData\":[]}");
		WSActivity a = open(WSActivity.ACTION_LOGIN);
		click(dialog(a).findViewById(R.id.btn_ok));
		country(a, R.id.spin_country);
		type(a, R.id.et_account, PHONE);
		login(a, "pass1234");
		// Two seconds without finishing shows the login is not completed when the profile cannot
		// be read.
		assertFalse(TestApp.waitFor(2000, a::isFinishing));
		assertTrue(page(a) instanceof FragLogin);
	}

	@Test
	public void backupUploadsTheDumpedData() throws Exception {
		// loggedIn also registers the account, so the server and the stored preferences agree.
		String token = loggedIn();
		DataCenter db = new DataCenter(app);
		// Two records of user 0, at 1000 and 2000 seconds.
		insert(db, 0, 128, 82, 1000);
		insert(db, 0, 135, 88, 2000);
		WSActivity a = open(WSActivity.ACTION_BACKUP_RESTORE);
		click(a.findViewById(R.id.ll_backup));
		assertTrue(awaitDialog(a, R.string.Backup_and_Recovery_func1_success));

		JSONArray list = ws("getBackupFileList", "TokenID", token, "account", ACCOUNT).getJSONArray("ResultData");
		assertEquals(1, list.length());
		String name = list.getJSONObject(0).getString("bp_FileName");
		// The backup's file name is the account followed by 14 digits.
		assertTrue(name, name.matches(ACCOUNT + "\\d{14}"));
		File dump = File.createTempFile("dump", null);
		// A fresh dump of the same database must equal the uploaded bytes, so the dump must be the
		// same for the same data.
		db.DumpData(dump.getPath());
		String uploaded = ws("getBackupFile", "TokenID", token, "account", ACCOUNT, "filename", name).getString("ResultData");
		assertArrayEquals(Files.readAllBytes(dump.toPath()), Utils.base64Decode(uploaded));
	}

	@Test
	public void backupUploadSlowerThanThirtySecondsSucceeds() throws Exception {
		loggedIn();
		insert(new DataCenter(app), 0, 128, 82, 1000);
		WSActivity a = open(WSActivity.ACTION_BACKUP_RESTORE);
		// Set after the page opens, so only the upload call blocks.
		held = "uploadfile";
		click(a.findViewById(R.id.ll_backup));
		// Holding shows the upload reached the server and is blocked there.
		assertTrue(TestApp.waitFor(5000, () -> holding));
		// The main looper's clock moves 31 s while the upload is held, so any timer posted there
		// fires before the reply arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		release.countDown();
		// Success is still expected after those 31 s.
		assertTrue(awaitDialog(a, R.string.Backup_and_Recovery_func1_success));
	}

	@Test
	public void restoreOverwritesTheDataAndRefreshesTheMainPage() throws Exception {
		String token = loggedIn();
		DataCenter db = new DataCenter(app);
		insert(db, 0, 128, 82, 1000);
		insert(db, 0, 135, 88, 2000);
		File dump = File.createTempFile("dump", null);
		db.DumpData(dump.getPath());
		// Uploads a two-record backup straight to the server, under a name the restore list shows
		// as a formatted date.
		ws("uploadfile", "TokenID", token, "account", ACCOUNT, "filename", ACCOUNT + "20240131094500",
				"fileString", Utils.base64Encode(dump));
		// A third record after the dump, so restoring the backup should bring the count back to 2.
		insert(db, 0, 140, 90, 3000);
		app.getSharedPreferences("[BP01]", 0).edit().putBoolean("SP_KEY_HAS_BEEN_SET", true).commit();
		MainActivity main = TestApp.launch();
		// The main page's chart must show all three records before the restore.
		assertEquals(3, chartRecords(main));

		WSActivity a = open(WSActivity.ACTION_BACKUP_RESTORE);
		pickBackup(a, "2024/01/31 09:45:00");
		click(dialog(a).findViewById(R.id.tv_overwrite));
		assertTrue(awaitDialog(a, R.string.Backup_and_Recovery_func2_success));
		assertEquals(2, db.GetDataCount(0, -1, -1));
		// The chart refreshes to two records without relaunching MainActivity, so the restore
		// tells the open main page.
		assertTrue(TestApp.waitFor(2000, () -> chartRecords(main) == 2));

		// back up first, then overwrite: the current data goes up as a second backup
		click(dialog(a).findViewById(R.id.tv_ok));
		insert(db, 0, 140, 90, 3000);
		pickBackup(a, "2024/01/31 09:45:00");
		click(dialog(a).findViewById(R.id.tv_backup_overwrite));
		assertTrue(awaitDialog(a, R.string.Backup_and_Recovery_func2_success));
		assertEquals(2, db.GetDataCount(0, -1, -1));
		// "Backup then overwrite" leaves two backups on the server: the original and the one just
		// made from the current data.
		assertEquals(2, ws("getBackupFileList", "TokenID", token, "account", ACCOUNT).getJSONArray("ResultData").length());
	}

	@Test
	public void accountPageSavesTheProfileAndLogsOut() throws Exception {
		loggedIn();
		// The stored token is replaced with an invalid one; the save is expected to get a new
		// token and still succeed.
		Utils.setToken(app, "expired");	// the save renews it
		MainActivity main = TestApp.launch();
		openAccountPage(main);
		type(main, R.id.etAccount_EmailData, "bob@example.com");
		type(main, R.id.etAccount_NicknameData, "Bob");
		type(main, R.id.etAccount_CityData, "Tainan");
		// The birthday opens its picker on a touch rather than a click, so a raw ACTION_DOWN is
		// sent.
		main.findViewById(R.id.tvAccount_BirthdayData).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker third = (NumberPicker) picker.findViewById(R.id.npPicker_BirthdayThird);
		third.setValue(9);
		// NumberPicker.setValue does not call the change listener, so the test calls it itself
		// with the old and new values. The saved birth year then moves from 1980 to 1990.
		shadowOf(third).getOnValueChangeListener().onValueChange(third, 8, 9);
		click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
		click(main.findViewById(R.id.ibFunctionBar_Save));
		// After a successful save, the Account page closes itself.
		assertTrue(TestApp.waitFor(5000, () -> main.getFragmentManager().findFragmentByTag(torvinor.apk.Menu.Account.NAME) == null));

		// A new token from getTokenID is used because the stored one was replaced.
		JSONObject info = ws("getUserInfoData", "TokenID", ws("getTokenID", "account", ACCOUNT, "pwd", "pass1234")
				.getJSONObject("ResultData").getString("user_tokenid"), "account", ACCOUNT).getJSONArray("ResultData").getJSONObject(0);
		Utils.UserInfo local = Utils.getUserInfo(main);
		assertEquals("bob@example.com", info.getString("user_email"));
		assertEquals("bob@example.com", local.email);
		assertEquals("Bob", info.getString("user_nickname"));
		assertEquals("Bob", local.nickname);
		assertEquals("1990", info.getString("user_birthday"));
		assertEquals("1990", local.birthyear);
		assertEquals("Tainan", info.getString("user_country"));
		assertEquals("Tainan", local.city);

		openAccountPage(main);
		// Logout clears the login state and starts WSActivity at its login action.
		click(main.findViewById(R.id.btnAccount_Logout));
		assertFalse(Utils.isLogin(main));
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(WSActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(WSActivity.ACTION_LOGIN, login.getAction());
	}

	@Test
	public void accountPageKeepsItsEditsAndStaysUsableAfterFailedSaves() throws Exception {
		loggedIn();
		// start gives the controller, so the test can pause and resume MainActivity itself.
		ActivityController<MainActivity> started = TestApp.start(TestApp.launcherIntent());
		MainActivity main = started.get();
		openAccountPage(main);
		type(main, R.id.etAccount_NicknameData, "Bob");
		// The typed nickname must survive the stop and restart of the activity.
		started.pause().stop().start().resume();	// another app, then back
		TestApp.idle();
		assertEquals("Bob", ((EditText) main.findViewById(R.id.etAccount_NicknameData)).getText().toString());

		// Code 6 is fixed as the updateAccount reply, so the save fails on the server side.
		replies.put("updateAccount", "{\"ResultCode\":6}");	// a database error
		click(main.findViewById(R.id.ibFunctionBar_Save));
		// The busy fragment going away shows the failed save finished, and the page stays open.
		assertTrue(TestApp.waitFor(5000, () -> main.getFragmentManager().findFragmentByTag(SystemBusy.NAME) == null));
		// Stopping the server makes the next save fail in the network instead.
		server.stop();
		click(main.findViewById(R.id.ibFunctionBar_Save));
		assertTrue(awaitToast(R.string.Toast_service_internet_err));
		click(main.findViewById(R.id.ibFunctionBar_Back));
		// Back still closes the page after two failed saves.
		assertEquals(null, main.getFragmentManager().findFragmentByTag(torvinor.apk.Menu.Account.NAME));
		// The local profile keeps the nickname from loggedIn, since no save succeeded.
		assertEquals("Ann", Utils.getUserInfo(main).nickname);
	}

	@Test
	public void backBeforeTheAccountCheckRepliesLeavesTheAccountPage() throws Exception {
		loggedIn();
		MainActivity main = TestApp.launch();
		// Blocks the token check the Account page runs when it opens.
		held = "getTokenID";
		tapProfileEntry(main);
		click(main.findViewById(R.id.ibFunctionBar_Back));
		assertEquals(null, main.getFragmentManager().findFragmentByTag(torvinor.apk.Menu.Account.NAME));
		release.countDown();
		// The predicate is never true, so this only lets 2 s pass; its false result is ignored.
		TestApp.waitFor(2000, () -> false);	// the reply comes to the page that is gone
		// The late reply must not leave the busy fragment behind on the main page.
		assertEquals(null, main.getFragmentManager().findFragmentByTag(SystemBusy.NAME));
	}

	// ---------------------------------------------------------------------------------------

	/** Calls the server directly, as the app's SOAP client does. */
	private JSONObject ws(String method, String... params) throws Exception {
		Map<String, String> p = new HashMap<>();
		// Every call carries syspwd; the rest are key/value pairs taken two at a time, so params
		// must have an even length.
		p.put("syspwd", "test");
		for (int i = 0; i < params.length; i += 2)
			p.put(params[i], params[i + 1]);
		return new JSONObject(server.call(method, p));
	}

	/** An account on the server, registered with its SMS code. */
	private void register(String account, String pwd) throws Exception {
		// The server records the code it issues, and lastCode reads it back for registerAccount.
		ws("requestSmsVerifyCode", "account", account);
		assertEquals(0, ws("registerAccount", "account", account, "verifyCode", server.lastCode(account), "pwd", pwd,
				"email", "ann@example.com", "userName", "Ann", "userNickname", "Ann", "birthYear", "1980",
				"city", "Taipei").getInt("ResultCode"));
	}

	/** Logged in as the app leaves it after a login: credentials, token and profile stored; returns the token. */
	private String loggedIn() throws Exception {
		register(ACCOUNT, "pass1234");
		// The server's real token, so later calls made through the app are accepted.
		String token = ws("getTokenID", "account", ACCOUNT, "pwd", "pass1234").getJSONObject("ResultData").getString("user_tokenid");
		Utils.setAccount(app, ACCOUNT);
		Utils.setPassword(app, "pass1234");
		Utils.setLogin(app, true);
		Utils.setToken(app, token);
		Utils.setEmail(app, "ann@example.com");
		Utils.setUsername(app, "Ann");
		Utils.setNickname(app, "Ann");
		Utils.setBirthYear(app, "1980");
		Utils.setCity(app, "Taipei");
		return token;
	}

	/** A meter record (Table_AVE1100's 16 bytes) of the user at the given seconds since 2000. */
	private static void insert(DataCenter db, int user, int sys, int dia, long secs) {
		// Bytes 2 and 4 carry sys and dia, and bytes 11 to 14 carry secs little-endian. For secs =
		// 1000 (0x3E8), those bytes are 0xE8, 0x03, 0x00, 0x00.
		Table_AVE1100 table = new Table_AVE1100();
		db.InsertData(table.GetTableName(), table.PackData(new byte[] { (byte) user, 0, (byte) sys, 0, (byte) dia, 0, 70,
				(byte) 180, 0, (byte) 240, 0, (byte) secs, (byte) (secs >> 8), (byte) (secs >> 16), (byte) (secs >> 24), 25 }));
	}

	/** Records on the main page's pressure chart. */
	private static int chartRecords(MainActivity main) {
		LineChart chart = (LineChart) main.findViewById(R.id.sysDiaChart);
		// Zero when the chart has no data yet; otherwise the entry count of its first data set.
		return chart.getData() == null ? 0 : chart.getData().getDataSetByIndex(0).getEntryCount();
	}

	/** Restore: the list of backups, then the one shown with this date. */
	private void pickBackup(WSActivity a, String date) {
		click(a.findViewById(R.id.ll_restore));
		// The restore list is a dialog fragment under the shared DIALOG_TAG, polled until the
		// server's file list arrives.
		assertTrue(TestApp.waitFor(5000, () -> a.getFragmentManager().findFragmentByTag(WSActivity.DIALOG_TAG) instanceof DFragRestoreList));
		ListView list = (ListView) dialog(a).findViewById(R.id.lv_restore_file_list);
		// The adapter builds row 0 directly, so the check does not depend on the list being laid
		// out.
		TextView item = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_restore_file_item);
		assertEquals(date, item.getText().toString());
		click(item);
		// Tapping the row replaces the list with the confirm dialog under the same tag.
		assertTrue(TestApp.waitFor(5000, () -> a.getFragmentManager().findFragmentByTag(WSActivity.DIALOG_TAG) instanceof DFragRestoreConfirm));
	}

	private boolean awaitDialog(WSActivity a, int title) {
		// Waits for a common dialog whose title equals the given string; another dialog or title
		// keeps it waiting up to 5 s.
		return TestApp.waitFor(5000, () -> a.getFragmentManager().findFragmentByTag(WSActivity.DIALOG_TAG) instanceof DFragCommon
				&& app.getString(title).equals(((TextView) dialog(a).findViewById(R.id.tv_common_title)).getText().toString()));
	}

	/** Menu, then the header's profile entry: the online check, then the Account page once its token check is done. */
	private static void openAccountPage(MainActivity main) {
		tapProfileEntry(main);
		// The busy fragment shown during the checks must be gone before the page is used.
		assertTrue(TestApp.waitFor(5000, () -> main.getFragmentManager().findFragmentByTag(SystemBusy.NAME) == null));
	}

	private static void tapProfileEntry(MainActivity main) {
		click(main.findViewById(R.id.ibFunctionBar_Menu));
		// the drawer slides open frame by frame, each drawn
		View window = main.getWindow().getDecorView();
		Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.dlMenuBox);
		// Each pass draws one frame and advances 16 ms, at most 100 passes (1.6 s), stopping once
		// the drawer reports open.
		for (int frame = 0; frame < 100 && !drawer.isDrawerOpen(Gravity.LEFT); frame++) {
			window.draw(screen);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		assertTrue(main.findViewById(R.id.tvLogin_Title).isShown());
		click(main.findViewById(R.id.tvLogin_Title));
		// The tap starts the checks; this waits only for the Account fragment to be added, not for
		// the checks to finish.
		assertTrue(TestApp.waitFor(5000, () -> main.getFragmentManager().findFragmentByTag(torvinor.apk.Menu.Account.NAME) != null));
	}

	private static void login(WSActivity a, String pwd) {
		// Only the password is typed; the account field is filled by the caller or left from an
		// earlier page.
		type(a, R.id.et_password, pwd);
		click(a.findViewById(R.id.btn_login));
	}

	private WSActivity open(String action) {
		// setup runs create, start and resume; the controller is kept so stopServer can destroy
		// the activity.
		controller = Robolectric.buildActivity(WSActivity.class, new Intent(app, WSActivity.class).setAction(action)).setup();
		TestApp.idle();
		return controller.get();
	}

	private static Fragment page(Activity a) {
		// Only fragments in the fl_ws_main container count as the page, not dialog fragments.
		return a.getFragmentManager().findFragmentById(R.id.fl_ws_main);
	}

	private static View dialog(Activity a) {
		// Throws if no fragment has DIALOG_TAG, so calls made before a dialog appears fail at
		// once.
		return ((DialogFragment) a.getFragmentManager().findFragmentByTag(WSActivity.DIALOG_TAG)).getView();
	}

	private static void click(View v) {
		// A disabled view fails here, rather than a click being silently ignored.
		assertTrue(v.isEnabled());
		v.performClick();
		TestApp.idle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
		// The idle runs the field's text watchers before the next step.
		TestApp.idle();
	}

	/** Picks China (86, 11 digits) in a country list. */
	private static void country(Activity a, int id) {
		((Spinner) a.findViewById(id)).setSelection(1);
		// With the real spinner selection property set, the listener is called after layout, and
		// this idle runs it.
		TestApp.idle();
	}

	/** The code the server sent, once the app holds it too. */
	private String awaitCode(String account) {
		assertTrue(TestApp.waitFor(5000, () -> server.lastCode(account) != null && Utils.isVerified(server.lastCode(account))));
		return server.lastCode(account);
	}

	private boolean awaitToast(int text) {
		// Compares with the latest toast only, so an earlier toast with the same text would also
		// pass.
		return TestApp.waitFor(5000, () -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}
}
