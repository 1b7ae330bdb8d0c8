/*
 * Static helpers for an Android app: showing and hiding the keyboard, dp/sp/px conversion, a
 * reflective limit on Spinner popup height, and Base64 coding of files and strings. It also keeps
 * an in-memory verification code with an optional expiry. Account fields, login flag, token and
 * token expiry are stored in the "account" SharedPreferences file, while the user-agreement flag
 * and chosen country go to the "flow" file. Each setter writes with commit() and each getter
 * reopens the file, so values are read back from storage rather than cached here. The country
 * table is filled once in a static block and searched by getCurrentCountryItem.
 */
package torvinor.apk.Menu.WebService;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import torvinor.apk.R;

public class Utils {
	// 通用函數定義
	// 顯示輸入鍵盤.
	public static void showInpudMethod(Activity activity) {
		if (activity != null) {
			// toggleSoftInput flips the keyboard state, so if it is already shown this call hides
			// it, and two calls in a row leave it as it started.
			InputMethodManager imm = (InputMethodManager) activity.getSystemService
					(Activity.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	// 隱藏輸入鍵盤.
	public static void hideInpudMethod(Activity activity) {
		// The window token comes from the focused view, so with nothing focused the keyboard is
		// left alone.
		if (activity != null && activity.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService
					(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

	// 把 dp 轉成 px 回傳
	public static int dpToPx(final int dp) {
		// System resources give the default display density, not a context-specific one; the cast
		// truncates, e.g. 3 dp at density 2.625 is 7.875 and returns 7.
		Resources r = Resources.getSystem();
		return (int) (dp * r.getDisplayMetrics().density);
	}

	// 把 px 轉成 dp 回傳
	public static int pxToDp(final int px) {
		Resources r = Resources.getSystem();
		// Truncating division: 7 px at density 2.625 is 2.67 and returns 2, so pxToDp(dpToPx(3))
		// can come back as 2.
		return (int) (px / r.getDisplayMetrics().density);
	}

	// 把 sp 轉成 px 回傳
	public static int spToPx(final int sp) {
		Resources r = Resources.getSystem();
		// scaledDensity includes the user's font-size setting, so the same sp value gives more
		// pixels when the system font is enlarged.
		return (int) (sp * r.getDisplayMetrics().scaledDensity);
	}

	// 自訂的 Spinner 高度
	public static void limitSpinnerPopupHeight(final Spinner spinner,
		final int heightInPixels) {
		try {
			// Reaches the Spinner's private mPopup field by reflection; if the field is absent or
			// holds something other than a ListPopupWindow, a caught exception ends the call and
			// the height is unchanged.
			final Field popup = Spinner.class.getDeclaredField("mPopup");
			popup.setAccessible(true);
			ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);
			popupWindow.setHeight(heightInPixels);
		} catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException |
			IllegalAccessException e) {
			//silently fail...
		}
	}

	// 把 file 轉成 base64 編碼的 string
	public static String base64Encode(final File file) throws IOException {
		FileInputStream is = new FileInputStream(file);
		byte[] data = new byte[(int) file.length()];
		is.read(data, 0, data.length);
		is.close();
		// NO_PADDING drops trailing '=' characters, e.g. 4 bytes encode to 6 characters instead of
		// 8. Without NO_WRAP the encoder breaks lines every 76 characters, which the replace
		// removes.
		return Base64.encodeToString(data, Base64.NO_PADDING).replace("\n", "");
	}

	// 把 base64 string 解碼成 byte[]
	public static byte[] base64Decode(final String base64String) {
		// Reverses base64Encode: unpadded text with no line breaks decodes back to the original
		// bytes.
		return Base64.decode(base64String, Base64.NO_PADDING);
	}

	// 密碼的編碼與解碼
	private static String pwdEncode(final String pwd) {
		// Passwords are stored as Base64 of their bytes in the platform default charset, with the
		// same padding and newline handling as base64Encode. pwdDecode must use the same default
		// charset to get the text back; a null password throws here.
		return Base64.encodeToString(pwd.getBytes(), Base64.NO_PADDING).replace("\n", "");
	}
	private static String pwdDecode(final String pwdEncoded) {
		return new String(Base64.decode(pwdEncoded, Base64.NO_PADDING));
	}

	public static final int CONST_SMS_VERIFY_CODE_LENGTH 	= 4;
	public static final int CONST_SMS_VERIFY_COUNTDOWN_TIMER= 60;
	/**
	 * Starts empty, so isVerified rejects every input until setVerifyCode stores a code.
	 */
	private static String verifyCode 	  					= "";
	private static Date verifyExpire		= new Date();
	public static void setVerifyCode(final String code) {
		Utils.verifyCode = code;
	}

	/**
	 * A null expiry lifts the time limit, because isVerified accepts a null verifyExpire as still
	 * valid.
	 */
	public static void setVerifyExpire(final Date expire) {
		Utils.verifyExpire = expire;
	}

	// No code matches before one is received, nor after the expiry that came with it.
	public static boolean isVerified(final String userInputCode) {
		// Case is ignored, so with code "aB3d" stored, input "AB3D" passes; a null userInputCode
		// throws once the first two checks pass.
		return !Utils.verifyCode.isEmpty()
				&& (Utils.verifyExpire == null || new Date().before(Utils.verifyExpire))
				&& userInputCode.toLowerCase().equals(Utils.verifyCode.toLowerCase());
	}

	/**
	 * Carries the seven stored account fields as one unit; password holds the decoded text, and
	 * setPassword encodes it on write.
	 */
	public static class UserInfo {
		public String name;
		public String nickname;
		public String account;
		public String password;
		public String email;
		public String birthyear;
		public String city;
	}

	public static final int CONST_PASSWORD_LENGTH_MIN = 4;
	public static final int CONST_PASSWORD_LENGTH_MAX = 8;

	/**
	 * Default for every string getter when a key is missing, so callers get "" rather than null.
	 * Setting a field to null removes its key, since putString with null acts as remove, and the
	 * getter then returns this default.
	 */
	public static String NO_VALUE = "";
	public static String spAccount = "account";
	/**
	 * Shares the file name's string, so the account is stored under key "account" inside the
	 * "account" preferences file.
	 */
	private static String KEY_ACCOUNT = spAccount;
	private static String KEY_PASSWORD = "accounthash";
	private static String KEY_USER_NAME = "username";
	public static String KEY_EMAIL = "email";
	public static String KEY_USER_NICKNAME = "nickname";
	public static String KEY_BIRTH_YEAR = "birthYear";
	public static String KEY_CITY = "city";
	private static String KEY_LOGIN = "login";
	private static String KEY_TOKEN = "token";
	private static String KEY_TOKEN_EXPIRE = "token_expire";

	/**
	 * On a fresh install every key is missing, so this returns a UserInfo whose fields are all
	 * NO_VALUE.
	 */
	public static UserInfo getUserInfo(final Context context) {
		UserInfo ret = new UserInfo();
		ret.account = getAccount(context);
		ret.password = getPassword(context);
		ret.email = getEmail(context);
		ret.name = getUsername(context);
		ret.nickname = getNickname(context);
		ret.birthyear = getBirthYear(context);
		ret.city = getCity(context);
		return ret;
	}
	/**
	 * Fields are written one at a time, each with its own commit. A null password throws in
	 * pwdEncode after the account is already saved, leaving email and the later fields as they
	 * were; a null info throws before any write.
	 */
	public static void setUserInfo(final Context context, UserInfo info) {
		setAccount(context, info.account);
		setPassword(context, info.password);
		setEmail(context, info.email);
		setUsername(context, info.name);
		setNickname(context, info.nickname);
		setBirthYear(context, info.birthyear);
		setCity(context, info.city);
	}
	protected static void setAccount(final Context context, final String account) {
		SharedPreferences.Editor editor
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE).edit();
		editor.putString(KEY_ACCOUNT, account);
		// commit() writes synchronously on the calling thread and returns only after the value
		// reaches storage.
		editor.commit();
	}

	protected static String getAccount(final Context context) {
		SharedPreferences pref
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE);
		return pref.getString(KEY_ACCOUNT, NO_VALUE);
	}

	protected static void setPassword(final Context context, final String password) {
		SharedPreferences.Editor editor
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE).edit();
		editor.putString(KEY_PASSWORD, pwdEncode(password));
		editor.commit();
	}

	protected static String getPassword(final Context context) {
		SharedPreferences pref
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE);
		String ret = pref.getString(KEY_PASSWORD, NO_VALUE);
		// Only a stored value is decoded; an unset password stays NO_VALUE rather than being
		// passed through Base64 decoding.
		if (!NO_VALUE.equals(ret)) {
			ret = pwdDecode(ret);
		}
		return ret;
	}

	protected static void setEmail(final Context context, final String email) {
		SharedPreferences.Editor editor
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE).edit();
		editor.putString(KEY_EMAIL, email);
		editor.commit();
	}

	protected static String getEmail(final Context context) {
		SharedPreferences pref
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE);
		return pref.getString(KEY_EMAIL, NO_VALUE);
	}

	protected static void setUsername(final Context context, final String username) {
		SharedPreferences.Editor editor
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE).edit();
		editor.putString(KEY_USER_NAME, username);
		editor.commit();
	}

	protected static String getUsername(final Context context) {
		SharedPreferences pref
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE);
		return pref.getString(KEY_USER_NAME, NO_VALUE);
	}

	protected static void setNickname(final Context context, final String nickname) {
		SharedPreferences.Editor editor
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE).edit();
		editor.putString(KEY_USER_NICKNAME, nickname);
		editor.commit();
	}

	protected static String getNickname(final Context context) {
		SharedPreferences pref
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE);
		return pref.getString(KEY_USER_NICKNAME, NO_VALUE);
	}

	protected static void setBirthYear(final Context context, final String year) {
		SharedPreferences.Editor editor
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE).edit();
		editor.putString(KEY_BIRTH_YEAR, year);
		editor.commit();
	}

	protected static String getBirthYear(final Context context) {
		SharedPreferences pref
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE);
		return pref.getString(KEY_BIRTH_YEAR, NO_VALUE);
	}

	protected static void setCity(final Context context, final String city) {
		SharedPreferences.Editor editor
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE).edit();
		editor.putString(KEY_CITY, city);
		editor.commit();
	}

	protected static String getCity(final Context context) {
		SharedPreferences pref
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE);
		return pref.getString(KEY_CITY, NO_VALUE);
	}

	public static void setLogin(final Context context, final boolean login) {
		SharedPreferences.Editor editor
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_LOGIN, login);
		editor.commit();
	}

	public static boolean isLogin(final Context context) {
		SharedPreferences pref
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE);
		return pref.getBoolean(KEY_LOGIN, false);
	}

	public static void setToken(final Context context, final String token) {
		SharedPreferences.Editor editor
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE).edit();
		editor.putString(KEY_TOKEN, token);
		editor.commit();
	}

	public static String getToken(final Context context) {
		SharedPreferences pref
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE);
		return pref.getString(KEY_TOKEN, NO_VALUE);
	}

	// this tokenExpire is UTC time!
	public static void setTokenExpire(final Context context, final Date tokenExpire) {
		SharedPreferences.Editor editor
			= context.getSharedPreferences(spAccount, context.MODE_PRIVATE).edit();
		// Stored as epoch milliseconds. A null expiry is saved as 0, which isTokenValid compares
		// against the current time and treats as already past.
		long dateData = 0;
		if (tokenExpire != null) {
			dateData = tokenExpire.getTime();
		}
		editor.putLong(KEY_TOKEN_EXPIRE, dateData);
		editor.commit();
	}

	public static boolean isTokenValid(final Context context) {
		boolean ret = false;
		// Both conditions must hold: the login flag is set and the current time is strictly before
		// the stored expiry. Logged out, or an expiry never set (0), gives false.
		if (isLogin(context)) {
			SharedPreferences pref
				= context.getSharedPreferences(spAccount, context.MODE_PRIVATE);
			long dateData = pref.getLong(KEY_TOKEN_EXPIRE, 0);
			// The Calendar only round-trips new Date(), so the comparison is simply against the
			// current instant.
			Calendar dateNow = Calendar.getInstance();
			dateNow.setTime(new Date());
			Date tokenExpire = new Date(dateData);
			if (dateNow.getTime().before(tokenExpire)) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Agreement and country are kept in a separate "flow" file, apart from the account data.
	 */
	private static String spFlow = "flow";
	private static String KEY_USERAGREE = "userAgree";
	public static void setUserAgree(final Context context, final boolean isUserAgree) {
		SharedPreferences.Editor editor
			= context.getSharedPreferences(spFlow, context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_USERAGREE, isUserAgree);
		editor.commit();
	}

	public static boolean isUserAgree(final Context context) {
		SharedPreferences pref
			= context.getSharedPreferences(spFlow, context.MODE_PRIVATE);
		return pref.getBoolean(KEY_USERAGREE, false);
	}

	/**
	 * These strings are the keys matched against CountryItem.isoStr and the values
	 * setCurrentCountry stores.
	 */
	public static String ISO_NONE		= "none";
	public static String ISO_CHINA		= "cn";
	public static String ISO_HONGKONG	= "hk";
	public static String ISO_TAIWAN		= "tw";
	public static String ISO_MACAU		= "mo";

	public static class CountryItem {
		String isoStr;
		/**
		 * Fields are package-private, so only classes in this package read them; the ISO_NONE
		 * entry uses 0 for the calling code, label resource and length.
		 */
		int isoCode;
		int iconRes;
		int countryStrRes;
		int phoneLength;

		CountryItem(final String iso, final int isocode, final int icon, final int country,
			final int len) {
			isoStr = iso;
			isoCode = isocode;
			iconRes = icon;
			countryStrRes = country;
			phoneLength = len;
		}
	}

	/**
	 * Built once at class load. getSupportCountryCodeList hands out this same list, so a caller
	 * that changes it also changes what getCurrentCountryItem searches.
	 */
	private static final ArrayList<CountryItem> countryItems = new ArrayList<CountryItem>();
	static {
		// The none entry is first in the order callers receive; its label id 0 is not a valid
		// resource id.
		countryItems.add(new CountryItem(ISO_NONE, 0, R.drawable.bp_country_code_all, 0, 0));
		countryItems.add(new CountryItem(ISO_CHINA, 86, R.drawable.bp_country_code_all,
			R.string.Dialog_Btn_country_China, 11));
		countryItems.add(new CountryItem(ISO_TAIWAN, 886,
			R.drawable.bp_country_code_all, R.string.Dialog_Btn_country_Taiwan, 10));
		countryItems.add(new CountryItem(ISO_HONGKONG, 852,
			R.drawable.bp_country_code_all, R.string.Dialog_Btn_country_HongKong, 8));
		countryItems.add(new CountryItem(ISO_MACAU, 853,
			R.drawable.bp_country_code_all, R.string.Dialog_Btn_country_Macau, 8));
	}
	public static List<CountryItem> getSupportCountryCodeList() {
		return countryItems;
	}
	private static String KEY_COUNTRY = "country";
	public static void setCurrentCountry(final Context context, final String isoStr) {
		SharedPreferences.Editor editor
			= context.getSharedPreferences(spFlow, context.MODE_PRIVATE).edit();
		editor.putString(KEY_COUNTRY, isoStr);
		editor.commit();
	}
	public static CountryItem getCurrentCountryItem(final Context context) {
		SharedPreferences pref
			= context.getSharedPreferences(spFlow, context.MODE_PRIVATE);
		// Falls back to ISO_CHINA when nothing is stored, so a fresh install gets the China entry,
		// not the none entry.
		String isoStr = pref.getString(KEY_COUNTRY, ISO_CHINA);

		for (final CountryItem item : countryItems) {
			if (item.isoStr.equals(isoStr)) {
				return item;
			}
		}
		// Reached when the stored string matches no entry, e.g. after setCurrentCountry(context,
		// "jp"), since setCurrentCountry stores any value unchecked.
		throw new RuntimeException("Utils.getCurrentCountryItem out of list");
	}

	public static boolean isConnected(final Context context) {
		boolean ret = false;
		ConnectivityManager connMgr =
		    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which leaves the result
		// false.
		if (connMgr.getActiveNetworkInfo() != null) {
		    ret = connMgr.getActiveNetworkInfo().isConnected();
		}
		return ret;
	}
}
