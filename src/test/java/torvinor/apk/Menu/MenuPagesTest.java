/*
 * Drives the app's menu pages through Robolectric as a user would. Each test launches MainActivity
 * past setup, opens the drawer with the menu button and taps the row whose text matches a string
 * resource. It then checks the shown views and the "[BP01]" shared preferences. Every user action
 * is followed by TestApp.idle() or settle(), so posted work, drawer slides and number-wheel
 * scrolls finish before the next assertion. Several tests change the default Locale, and an @After
 * method puts the saved one back.
 */
package torvinor.apk.Menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import torvinor.apk.MainActivity;
import torvinor.apk.Menu.WebService.Utils;
import torvinor.apk.R;
import torvinor.apk.TestApp;

/** The menu pages, each opened from the drawer as the user does (menu button, then the row). */
@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {

	/**
	 * Compared with getCurrentTextColor() on the unit labels, so only a chosen unit is expected to
	 * show this opaque ARGB color.
	 */
	private static final int SELECTED = 0xff0ab9e2;
	/**
	 * Captured once per test instance, before any test changes the default, so restoreLocale can
	 * put it back.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		// Without this, the German default set by a test would leak into later tests in the same
		// JVM and change their number formatting.
		Locale.setDefault(locale);
	}

	/**
	 * Even under the German locale, the expected strings use a dot ("165.1", "65.0"), so the page
	 * must format and store numbers independently of the default locale.
	 */
	@Test
	public void userDefineSavesCardAndTitleListShowsName() {
		Locale.setDefault(Locale.GERMANY);	// a comma decimal separator
		MainActivity a = launchToChart();
		pick(a, R.string.Navigator_User_define);
		// Before any edit, each of the four cards shows a default name of the form "User n".
		for (int id : new int[] { R.id.tvCard1_User1Info, R.id.tvCard2_User2Info, R.id.tvCard3_User3Info, R.id.tvCard4_User4Info })
			assertTrue(text(a, id).startsWith("Name: User "));

		a.findViewById(R.id.rlInfoScrollView_Card2).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.rlUserDefine_Editor).getVisibility());
		// The editor opens prefilled from the tapped card, here card 2.
		assertEquals("User 2", text(a, R.id.etFirstField_InputName));
		// Save starts disabled and is expected to become enabled only once the fields differ from
		// what is stored.
		assertFalse(a.findViewById(R.id.ibFunctionBar_Save).isEnabled());
		((EditText) a.findViewById(R.id.etFirstField_InputName)).setText("Ann");
		a.findViewById(R.id.ibEditor_Woman).performClick();
		a.findViewById(R.id.rlEditor_ThirdField).performClick();
		AlertDialog picker = latestDialog();
		tapLower(picker, R.id.npMetricPicker_HeightFourth); // 165.0 -> 165.1
		ok(picker);
		a.findViewById(R.id.rlEditor_FourthField).performClick();
		// The weight picker is confirmed unchanged, so the stored weight below is the picker's
		// opening value of 65.0.
		ok(latestDialog());
		assertEquals("165.1", text(a, R.id.tvThirdField_InputHeight));
		assertTrue(a.findViewById(R.id.ibFunctionBar_Save).isEnabled());
		a.findViewById(R.id.ibFunctionBar_Save).performClick();

		SharedPreferences bp = prefs("[BP01]");
		assertEquals("Ann", bp.getString("USER2_NAME", null));
		assertEquals("165.1", bp.getString("USER2_HEIGHT", null));
		assertEquals("65.0", bp.getString("USER2_WEIGHT", null));
		// The stored gender is an int key; -1 as the default makes a missing key fail the
		// assertion.
		assertEquals(1, bp.getInt("USER2_GENDER", -1));
		assertTrue(bp.getBoolean("USER2_SAVE", false));
		// The card text ends in a newline and keeps an empty Birthday line when no birthday was
		// entered.
		assertEquals("Name: Ann\nBirthday: \nHeight: 165.1 cm\nWeight: 65.0 kg\n", text(a, R.id.tvCard2_User2Info));
		assertTrue(a.findViewById(R.id.ibCard2_User2Img).isSelected());

		a.findViewById(R.id.ibFunctionBar_Back).performClick();
		TestApp.idle();
		assertNull(a.getFragmentManager().findFragmentByTag(UserDefine.NAME));
		ListView users = (ListView) a.findViewById(R.id.lvAnimat_UserIDList);
		// The chart's user list is zero-based, so row 1 holds user 2; its adapter items are maps
		// keyed "item_name".
		assertEquals("Ann", ((Map<?, ?>) users.getAdapter().getItem(1)).get("item_name"));
	}

	/** Units are stored and shown selected; User define then works in feet and pounds (an empty height opens at 5.41 ft). */
	@Test
	public void unitsStoredAndUsedByUserDefine() {
		Locale.setDefault(Locale.GERMANY);
		MainActivity a = launchToChart();
		pick(a, R.string.Navigator_Units);
		// Pressure starts on mmHg by default, shown with the selected color.
		assertEquals(SELECTED, ((TextView) a.findViewById(R.id.tvFirstUnit_FirstmmHg)).getCurrentTextColor());
		a.findViewById(R.id.tvFirstUnit_FirstKPa).performClick();
		a.findViewById(R.id.tvSecondUnit_Secondlb).performClick();
		a.findViewById(R.id.tvThirdUnit_ThirdFeet).performClick();
		SharedPreferences bp = prefs("[BP01]");
		// Each tap writes its unit to the preferences at once; no save button is pressed.
		assertEquals("KPa", bp.getString("UNIT_PRESSURE", null));
		assertEquals("lb", bp.getString("UNIT_WEIGHT", null));
		assertEquals("Feet", bp.getString("UNIT_HEIGHT", null));
		a.findViewById(R.id.ibFunctionBar_Back).performClick();
		TestApp.idle();
		assertNull(a.getFragmentManager().findFragmentByTag(Units.NAME));

		pick(a, R.string.Navigator_Units);
		for (int id : new int[] { R.id.tvFirstUnit_FirstKPa, R.id.tvSecondUnit_Secondlb, R.id.tvThirdUnit_ThirdFeet })
			assertEquals(SELECTED, ((TextView) a.findViewById(id)).getCurrentTextColor());
		// The hardware back key, sent through onKeyDown, closes the page the same way the bar's
		// back button does.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestApp.idle();

		pick(a, R.string.Navigator_User_define);
		a.findViewById(R.id.rlInfoScrollView_Card1).performClick();
		a.findViewById(R.id.ibEditor_Man).performClick();
		a.findViewById(R.id.rlEditor_ThirdField).performClick();
		ok(latestDialog());
		a.findViewById(R.id.rlEditor_FourthField).performClick();
		ok(latestDialog());
		// Heights are shown in feet and weights in pounds, but stored in metric. 5.41 ft × 30.48 ≈
		// 164.9 cm and 143.3 lb × 0.4536 ≈ 65.0 kg, matching the stored values below.
		assertEquals("5.41", text(a, R.id.tvThirdField_InputHeight));
		assertEquals("143.3", text(a, R.id.tvFourthField_InputWeight));
		a.findViewById(R.id.ibFunctionBar_Save).performClick();
		assertEquals("164.9", bp.getString("USER1_HEIGHT", null));
		assertEquals("65.0", bp.getString("USER1_WEIGHT", null));
		assertEquals(1, bp.getInt("USER1_GENDER", -1));
		assertEquals("Name: User 1\nBirthday: \nHeight: 5.41 ft\nWeight: 143.3 lb\n", text(a, R.id.tvCard1_User1Info));
	}

	@Test
	public void termsOfServiceShowsAndBackCloses() {
		MainActivity a = launchToChart();
		pick(a, R.string.Navigator_Terms_of_Service);
		// shows() walks the page's view tree, because the text view holding the terms has no id
		// used here.
		assertTrue(shows(a.getFragmentManager().findFragmentByTag(TermsofService.NAME).getView(), a.getString(R.string.Terms_of_Service_text)));
		a.findViewById(R.id.ibFunctionBar_Back).performClick();
		TestApp.idle();
		assertNull(a.getFragmentManager().findFragmentByTag(TermsofService.NAME));
	}

	@Test
	public void aboutShowsVersionAndOpensLink() {
		MainActivity a = launchToChart();
		pick(a, R.string.Navigator_about);
		assertEquals("BP01\nVersion 1.0", text(a, R.id.tvCard1_VersionMsg));
		assertEquals(a.getString(R.string.About_desc1) + "\n" + a.getString(R.string.About_desc2), text(a, R.id.tvCard2_Message1));
		// The service line is split over two text views, and the check joins them.
		assertEquals("Service line:  400-000-0000", text(a, R.id.tvCard2_Message4_1) + text(a, R.id.tvCard2_Message4_2));
		// The tap starts no activity in the test; Robolectric records the intent, read back as the
		// next started activity.
		a.findViewById(R.id.tvCard2_Message3).performClick();
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.example.com/bp-meter", web.getDataString());
	}

	@Test
	public void shareSettingShowsAndTogglesAutoShare() {
		// Written before launch so the page reads false and the toggle starts unselected.
		prefs("[BP01]").edit().putBoolean("SP_KEY_AUTO_SHARE_TO_WECHAT", false).commit();
		MainActivity a = launchToChart();
		pick(a, R.string.Navigator_Share_settings);
		View toggle = a.findViewById(R.id.ivImageButton);
		assertFalse(toggle.isSelected());
		toggle.performClick();
		assertTrue(toggle.isSelected());
		assertTrue(prefs("[BP01]").getBoolean("SP_KEY_AUTO_SHARE_TO_WECHAT", false));
		a.findViewById(R.id.ibFunctionBar_Back).performClick();
		TestApp.idle();
		assertNull(a.getFragmentManager().findFragmentByTag(ShareSetting.NAME));
	}

	/** The header: login entry when logged out; after login (prefs as the web service stores them) the nickname, else the phone. */
	@Test
	public void headerShowsLoginEntryOrAccount() {
		MainActivity a = launchToChart();
		openMenu(a);
		assertTrue(a.findViewById(R.id.rlTopTitle_Logout).isShown());
		// The logged-out menu has eight rows; the first is the login entry.
		assertEquals(8, ((ListView) a.findViewById(R.id.lvMainMenu_Menu)).getCount());
		assertEquals(a.getString(R.string.Login_title), rowText(a, 0));
		a.findViewById(R.id.ibLogout_Back).performClick();
		// Without settle, the drawer's closing slide would still be running and isDrawerOpen could
		// still report true.
		settle(a.getWindow().getDecorView());
		assertFalse(((DrawerLayout) a.findViewById(R.id.dlMenuBox)).isDrawerOpen(Gravity.LEFT));

		logIn(a, "Ann");
		openMenu(a);
		assertFalse(a.findViewById(R.id.rlTopTitle_Logout).isShown());
		assertEquals("Ann\nEdit profile", text(a, R.id.tvLogin_Title));
		// Once logged in, the login row is gone, leaving seven rows, and the header shows the
		// account instead.
		assertEquals(7, ((ListView) a.findViewById(R.id.lvMainMenu_Menu)).getCount());

		// With an empty nickname, the header falls back to the phone part of the account, after
		// the country prefix and dash.
		logIn(a, "");
		// The back key here closes the drawer so openMenu can slide it open again and rebuild the
		// header.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(a.getWindow().getDecorView());
		openMenu(a);
		assertEquals("13812345678\nEdit profile", text(a, R.id.tvLogin_Title));
	}

	private static MainActivity launchToChart() {
		// A set-up app starts on its chart page, where the menu button is.
		prefs("[BP01]").edit().putBoolean("SP_KEY_HAS_BEEN_SET", true).commit();
		// TestApp.launch returns the started MainActivity.
		return TestApp.launch();
	}

	/** Stores the "account" preferences as the web-service pages do after a login ("<country>-<phone>" account). */
	private static void logIn(MainActivity a, String nickname) {
		// The account string has the form "<country>-<phone>", and the header shows its phone part
		// when the nickname is empty.
		Utils.UserInfo info = new Utils.UserInfo();
		info.account = "cn-13812345678";
		info.password = "1234";
		info.nickname = nickname;
		Utils.setUserInfo(a, info);
		// Only the stored preferences change here; the header picks them up the next time the
		// drawer opens.
		Utils.setLogin(a, true);
	}

	private static SharedPreferences prefs(String name) {
		// Every caller in this test uses the "[BP01]" file, and reads after a page's writes see
		// the same instance the app uses.
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void openMenu(MainActivity a) {
		// The menu button sits in the chart page's function bar, so this works only after
		// launchToChart.
		a.findViewById(R.id.ibFunctionBar_Menu).performClick();
		TestApp.idle();
		settle(a.getWindow().getDecorView());
		assertTrue(((DrawerLayout) a.findViewById(R.id.dlMenuBox)).isDrawerOpen(Gravity.LEFT));
	}

	private static String rowText(MainActivity a, int i) {
		// getChildAt indexes visible children, so i matches the adapter position only while the
		// list is scrolled to its top.
		View row = ((ListView) a.findViewById(R.id.lvMainMenu_Menu)).getChildAt(i);
		return ((TextView) row.findViewById(R.id.tvName)).getText().toString();
	}

	/** Opens the drawer and taps the row with the given text. */
	private static void pick(MainActivity a, int item) {
		openMenu(a);
		ListView list = (ListView) a.findViewById(R.id.lvMainMenu_Menu);
		// Only rows laid out as children are searched; a row scrolled out of view would not be
		// found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (rowText(a, i).equals(a.getString(item))) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				TestApp.idle();
				return;
			}
		}
		// Reached when no visible row carries the string, so a missing or renamed menu entry fails
		// with its text.
		fail("no menu row " + a.getString(item));
	}

	private static AlertDialog latestDialog() {
		// The idle lets the click that opens the dialog run its posted work, so the latest dialog
		// is the new one.
		TestApp.idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the lower part of a number wheel: one step up. */
	private static void tapLower(AlertDialog dialog, int pickerId) {
		View v = dialog.findViewById(pickerId);
		long t = SystemClock.uptimeMillis();
		// The tap lands five sixths of the way down the wheel, below its middle. For a wheel 120
		// px high, y = 120 × 5 / 6 = 100.
		int y = v.getHeight() * 5 / 6;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2, y, 0));
		// Down and up at the same point, 10 ms apart, make a tap rather than a fling, so the wheel
		// moves exactly one step.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, v.getWidth() / 2, y, 0));
		settle(dialog.getWindow().getDecorView());
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	/** Lets running scrolls (drawer slide, number wheel) end and draws the window once, as its next frame does. */
	private static void settle(View root) {
		// 700 ms of main-looper time lets the drawer slide and the wheel's scroll animation run to
		// their end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		// Drawing the whole window into a bitmap of its size runs the draw-time steps, such as
		// scroller updates, that a real frame would.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		// A last idle runs whatever the draw posted.
		TestApp.idle();
	}

	private static boolean shows(View v, String text) {
		// isShown is true only when the view and all its ancestors are visible, so hidden copies
		// of the text do not count.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text))
			return true;
		// Depth-first search: it returns at the first match and gives false for a tree with no
		// match.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}
}
