/*
 * Turns the raw SOAP result passed on by WSAsyncTask into a RESULT value and, on success, a typed
 * object for the UI, then hands both to an IWsUiCallback. onPreExecute forwards the method name
 * unless the skip flag is set in values. onPostExecute reads ResultCode from the JSON text, builds
 * uiData per method on success, and returns the request values on an invalid token. getResult maps
 * the code to RESULT. A null result is reported as TIMEOUT with no data.
 */
package torvinor.apk.Menu.WebService;

import android.content.ContentValues;
import android.util.Log;

import com.sdk.AppCall;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSListener implements WSAsyncTask.IWSListener, IWSMethod {
	private final static String TAG = WSListener.class.getSimpleName();

	private IWsUiCallback callback = null;

	// Server Definite Codes
	private final static int RES_SUCCESS = 0;
	/**
	 * Codes read from ResultCode; only those named in getResult get their own RESULT, and the rest
	 * become FAIL.
	 */
	private final static int RES_SERVER_VERIFY_FAIL = 1;
	private final static int RES_ACCOUNT_NOT_FOUND = 2;
	private final static int RES_ACCOUNT_UNACTIVE = 3;
	private final static int RES_TOKEN_INVALID = 4;
	private final static int RES_SEND_MAIL_FAIL = 5;
	private final static int RES_DB_ERROR = 6;
	private final static int RES_ACCOUNT_EMPTY = 7;
	private final static int RES_UPDATE_FAIL = 8;
	private final static int RES_VERIFY_FAIL = 9;
	private final static int RES_FILE_LOST = 11;
	private final static int RES_FILT_DELETE_FAIL = 12;
	private final static int RES_FILE_NOT_FOUND = 13;
	private final static int RES_UPDATE_ACCOUNT_EXIST = 14;
	private final static int RES_SNS_VERIFY_FAIL = 15;
	private final static int RES_PASSWORD_VERIFY_FAIL = 16;

	// Custom Codes
	private final static int ERR_FAIL = -1;
	/**
	 * -2 matches the ResultCode of WSAsyncTask's canned timeout body, so both a null result and a
	 * slow token renewal end as TIMEOUT. ERR_FAIL is used when parsing fails.
	 */
	private final static int ERR_TIMEOUT = -2;

	private final static String ResultCode = "ResultCode";
	private final static String ResultData = "ResultData";

	enum RESULT {
		SUCCESS, FAIL, TIMEOUT, SERVICE_UNAVALIABLE, ACCOUNT_ERROR, TOKEN_INVALID
	};

	public interface IWsUiCallback {
		/**
		 * invoked before new prgress, you may add progress bar or disable UI
		 * 
		 * @param method
		 *            WS method name
		 */
		void onWsUiPreExecute(String method);

		/**
		 * invoked after the progress completed
		 * 
		 * @param method
		 *            WS method name
		 * @param result
		 *            result of the WS call
		 * @param uiData
		 *            if some necessary, the WS data would be parsed to certain
		 *            class according the WS Interfaces, you can cast object
		 *            directly, or instanceof first to check what object is.
		 */
		void onWsUiPostExecute(String method, RESULT result, Object uiData);
	}

	public WSListener(IWsUiCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onPreExecute(String method, ContentValues values) {
		// An absent flag means the UI is notified.
		boolean skipUi = false;

		if (values.containsKey(WSAsyncTask.PARA_SKIP_UI_PRE_EXECUTE))
			skipUi = values.getAsBoolean(WSAsyncTask.PARA_SKIP_UI_PRE_EXECUTE);

		if (callback != null && !skipUi)
			callback.onWsUiPreExecute(method);
	}

	@Override
	public void onPostExecute(String method, ContentValues values, Object result) {
		Log.i(TAG, "onPostExecute " + method);

		// WSAsyncTask passes null on timeout, on a network failure or on an unknown host.
		if (result == null) {

			if (callback != null)
				callback.onWsUiPostExecute(method, getResult(ERR_TIMEOUT), null);

		} else {
			if (AppCall.IsLogging())
				Log.i(TAG, "result: " + result.toString());

			// convert result to callback data, the UI project can easyly use the parsed
			// data without knowledge about json
			Object uiData = null;
			// Stays -1 if the JSON can't be parsed at all, which gives FAIL.
			int uiRet = ERR_FAIL;
			try {
				JSONObject retResult = new JSONObject(result.toString());
				uiRet = retResult.getInt(ResultCode);

				switch (uiRet) {
				case RES_SUCCESS:
					switch (method) {
					case "checkAccountExist":
						AccountExist checker = new AccountExist();
						JSONObject checkerData = retResult.getJSONObject(ResultData);
						checker.isExist = checkerData.getBoolean("AccountExist");
						checker.account = values.getAsString(WSAsyncTask.PARA_CHECK_ACCOUNT);
						// The stored integer is an ordinal of CHECK_ACCOUNT_ACTION; for example 1
						// gives SMS_WHEN_ACCOUNT_EXIST. The key must be present in values.
						checker.action = WSAsyncTask.CHECK_ACCOUNT_ACTION.values()[values
								.getAsInteger(WSAsyncTask.PARA_ACTION_AFTER_ACCOUNT_EXIST_CHECK)];
						uiData = checker;
						break;

					case "getTokenID":
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
						TokenData tokenData = new TokenData();
						// True whenever the key exists, whatever value it holds.
						tokenData.isLogin = values.containsKey(WSAsyncTask.PARA_IS_LOGIN) ? true : false;
						JSONObject data = retResult.getJSONObject(ResultData);
						String expireDateStr = data.getString("user_tokenEdate");

						tokenData.token = data.getString("user_tokenid");
						// A date that doesn't match yyyy-MM-dd throws ParseException, and the
						// whole call reports FAIL.
						tokenData.expireDate = formatter.parse(expireDateStr);
						uiData = tokenData;
						break;

					case "requestEmailVerifyCode":
					case "requestSmsVerifyCode":
						VerifyData verData = new VerifyData();
						verData.verifyCode = retResult.getString(ResultData);
						uiData = verData;
						break;

					case "getUserInfoData":
						JSONArray userInfoArray = retResult.getJSONArray(ResultData);
						// Only the first array element is read.
						JSONObject basicAccountData = userInfoArray.getJSONObject(0);
						AccountData accountData = new AccountData();
						accountData.email = basicAccountData.getString("user_email");
						accountData.birth = basicAccountData.getString("user_birthday");
						accountData.country = basicAccountData.getString("user_country");
						accountData.name = basicAccountData.getString("user_name");
						accountData.nickname = basicAccountData.getString("user_nickname");
						uiData = accountData;
						break;

					case "updateAccount":
						// Built from the values that were sent; ResultData is not read here.
						AccountData updateAccountData = new AccountData();
						updateAccountData.email = values.getAsString(WSAsyncTask.PARA_EMAIL);
						updateAccountData.birth = values.getAsString(WSAsyncTask.PARA_BITTH_YEAR);
						updateAccountData.country = values.getAsString(WSAsyncTask.PARA_CITY);
						updateAccountData.name = values.getAsString(WSAsyncTask.PARA_USER_NAME);
						updateAccountData.nickname = values.getAsString(WSAsyncTask.PARA_USER_NICKNAME);
						uiData = updateAccountData;
						break;

					case "registerAccount":
					case "replaceAccount":
					case "resetPassword":
						// The request values, including any password they hold, are handed back as
						// uiData.
						uiData = values;
						break;

					case "getBackupFileList":

						ArrayList<String> restoreFileList = new ArrayList<String>();
						JSONArray fileList = retResult.getJSONArray(ResultData);
						// Walks the array backward, so names that compare equal keep this reversed
						// order after the stable sort.
						for (int i = fileList.length() - 1; i >= 0; --i) {
							JSONObject bpFileData = (JSONObject) fileList.get(i);
							restoreFileList.add(bpFileData.getString("bp_FileName"));
						}

						// newest first, by the last 14 characters of the file name
						Collections.sort(restoreFileList, new Comparator<String>() {
							@Override
							public int compare(String lhs, String rhs) {
								// Descending by suffix. The suffixes 00000000000010 and
								// 00000000000002 differ at the 13th character, and '1' > '0', so
								// the first sorts ahead. A name shorter than 14 characters
								// compares equal to every other name.
								if (lhs.length() >= 14 && rhs.length() >= 14) {
									return rhs.substring(rhs.length() - 14).compareTo(
											lhs.substring(lhs.length() - 14));
								}

								return 0;
							}
						});

						uiData = restoreFileList;
						break;

					case "getBackupFile":
						String fileString = retResult.getString(ResultData);
						// The decoded bytes go to a new file in the default temp directory; its
						// path string becomes uiData, and the file is left for the UI to use.
						File restoreFile = File.createTempFile("bp01_ws_restore_", null);
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
								restoreFile));
						bos.write(Utils.base64Decode(fileString));
						bos.flush();
						bos.close();
						uiData = restoreFile.getPath();

						break;

					case "uploadfile":
						uiData = values;
						break;

					default:
						break;
					}
					break;
				case RES_TOKEN_INVALID:
					// Returning the request values lets the UI retry the same call.
					uiData = values;
					break;

				default:
					break;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				uiRet = ERR_FAIL;

			} catch (IOException e) {
				e.printStackTrace();
				uiRet = ERR_FAIL;

			} catch (ParseException e) {
				e.printStackTrace();
				uiRet = ERR_FAIL;

			} finally {
				// Always runs. After a parse or write error the UI gets FAIL, whatever ResultCode
				// was read.
				if (callback != null)
					callback.onWsUiPostExecute(method, getResult(uiRet), uiData);
			}
		}
	}

	/**
	 * Examples: 3 gives ACCOUNT_ERROR, -2 gives TIMEOUT and 1 gives SERVICE_UNAVALIABLE; codes 5
	 * through 16 fall to the default and give FAIL.
	 */
	private RESULT getResult(int resultCode) {
		RESULT ret = RESULT.FAIL;

		switch (resultCode) {
		case ERR_TIMEOUT:
			ret = RESULT.TIMEOUT;
			break;

		case RES_ACCOUNT_NOT_FOUND:
		case RES_ACCOUNT_UNACTIVE:
			ret = RESULT.ACCOUNT_ERROR;
			break;

		case RES_SERVER_VERIFY_FAIL:
			ret = RESULT.SERVICE_UNAVALIABLE;
			break;

		case RES_SUCCESS:
			ret = RESULT.SUCCESS;
			break;

		case RES_TOKEN_INVALID:
			ret = RESULT.TOKEN_INVALID;
			break;

		case ERR_FAIL:
		default:
			ret = RESULT.FAIL;
			break;
		}

		return ret;
	}

	/**
	 * Filled from a getUserInfoData reply or from the values updateAccount sent. The fields are
	 * package-private, so they can only be read within this package.
	 */
	public class AccountData {
		String nickname;
		String name;
		String birth;
		String country;
		String email;

	}

	public class VerifyData {
		String verifyCode;
		Date expireDate;

	}

	public class TokenData {
		boolean isLogin;
		String token;
		Date expireDate;
	}

	public class AccountExist {
		boolean isExist;
		String account;
		WSAsyncTask.CHECK_ACCOUNT_ACTION action;
	}
}
