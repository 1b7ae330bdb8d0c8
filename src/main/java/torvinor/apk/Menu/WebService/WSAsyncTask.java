/*
 * Runs one SOAP call to the web service on a background thread and hands the raw response to an
 * IWSListener. The constructor fixes the method name and builds the endpoint, namespace and action
 * from one string resource. onPreExecute notifies the listener, doInBackground copies the method's
 * arguments from the shared ContentValues into a request, and onPostExecute passes the result on.
 * Methods that need a token first run renewToken, which stores a fresh token into the same values.
 * A timeout message posted to a Handler can deliver a null result early, and isProcessed lets only
 * the first of the two deliveries reach the listener.
 */
package torvinor.apk.Menu.WebService;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sdk.AppCall;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import torvinor.apk.R;

public class WSAsyncTask extends AsyncTask<String, Void, Object> implements
		IWSMethod {
	private static final String TAG = WSAsyncTask.class.getSimpleName();

	/**
	 * Set once in the constructor; SOAP_ACTION is the address, a '#' and the method name.
	 */
	private String WSDL_TARGET_NAMESPACE;
	private String SOAP_ADDRESS;
	private String SOAP_ACTION;
	private String SOAP_METHOD;

	/**
	 * Sent as the first property of every request, including the token renewal request.
	 */
	private static final String SERVICE_KEY = "syspwd";
	private static final String SERVICE_VALUE = "YOUR_SERVICE_PASSWORD";
	/**
	 * Milliseconds. This is both the HTTP timeout and the delay of the timeout message.
	 * getBackupFile and uploadfile raise it to 60 s and queue the timeout message again with it.
	 */
	private int TIMEOUT = 30 * 1000;
	/**
	 * Canned JSON bodies returned from doInBackground in place of a server reply when token
	 * renewal fails; WSListener reads their ResultCode values 4 and -2 as TOKEN_INVALID and
	 * TIMEOUT.
	 */
	private static final String TOKEN_INVALID_RESPONSE = "{\"ResultCode\":\"4\"}";
	private static final String TIMEOUT_RESPONSE = "{\"ResultCode\":\"-2\"}";

	/** 發送/接收資料 */
	private ContentValues values;

	/**
	 * Keys written into values by the constructor; WSListener.onPreExecute reads
	 * PARA_SKIP_UI_PRE_EXECUTE to decide whether to notify the UI.
	 */
	public static final String PARA_SKIP_UI_PRE_EXECUTE = "skipUiPreExecute";
	public static final String PARA_SKIP_UI_POST_EXECUTE = "skipUiPostExecute";

	/**
	 * token process
	 */
	public static final String PARA_TOKEN = "TokenID";

	/**
	 * login
	 */
	public static final String PARA_VERIFY_CODE = "verifyCode";
	/**
	 * Each PARA_ name is used both as the key in values and as the SOAP property name sent to the
	 * server.
	 */
	public static final String PARA_PASSWORD = "pwd";
	public static final String PARA_EMAIL = "email";
	public static final String PARA_USER_NAME = "userName";
	public static final String PARA_USER_NICKNAME = "userNickname";
	public static final String PARA_BITTH_YEAR = "birthYear";
	public static final String PARA_CITY = "city";
	public static final String PARA_IS_LOGIN = "isLogin";
	public static final String PARA_NEW_ACCOUNT = "newAccount";

	/**
	 * check account
	 */
	public static final String PARA_CHECK_ACCOUNT = "phone";
	public static final String PARA_ACCOUNT = "account";
	/**
	 * Not sent to the server; WSListener reads it as an integer ordinal of CHECK_ACCOUNT_ACTION.
	 */
	public static final String PARA_ACTION_AFTER_ACCOUNT_EXIST_CHECK = "actAfterAccountCheck";

	/**
	 * backup/restore
	 */
	public static final String PARA_FILE_NAME = "filename";
	public static final String PARA_FILE_ENCODED_DATA = "fileString";

	/** abstract WS result process */
	private IWSListener listener;

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that builds the task,
	 * so the timeout message is handled there; that thread must have a Looper.
	 */
	private Handler handler;
	private final int MSG_TIMEOUT = 1;

	/**
	 * Set by the first onPostExecute call, whether it comes from the timeout or the normal finish.
	 */
	private boolean isProcessed = false;
	private Context context;

	/**
	 * @param listener
	 *            abstract WS result process
	 * @param values
	 *            function parameters
	 */
	public WSAsyncTask(Context context, IWSListener listener, String method,
			ContentValues values) {
		this(context, listener, method, values, false);
	}

	/**
	 * @param skipUiPreExecute
	 *            true for disabling UI in the function onPreExecute()
	 */
	public WSAsyncTask(Context context, IWSListener listener, String method,
			ContentValues values, boolean skipUiPreExecute) {
		super();
		// On timeout the listener gets a null result, which WSListener reports as TIMEOUT.
		// cancel(true) then interrupts the background thread, and once cancelled AsyncTask routes
		// the late result to onCancelled instead of onPostExecute.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_TIMEOUT:
					Log.i(TAG, "doInBackground MSG_TIMEOUT");

					onPostExecute(null);

					cancel(true);
					break;
				default:
					break;
				}
			}
		};

		this.context = context;
		this.listener = listener;
		this.values = values;

		// Both values come from the same resource; the namespace only appends '?wsdl'.
		this.WSDL_TARGET_NAMESPACE = this.context
				.getString(R.string.web_service_soap_url) + "?wsdl";
		this.SOAP_ADDRESS = this.context
				.getString(R.string.web_service_soap_url);

		this.SOAP_METHOD = method;
		this.SOAP_ACTION = this.SOAP_ADDRESS + "#" + this.SOAP_METHOD;

		// Writes into the caller's ContentValues, so the same object reaches both listener
		// callbacks carrying the flag.
		this.values.put(PARA_SKIP_UI_PRE_EXECUTE, skipUiPreExecute);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (listener != null)
			listener.onPreExecute(SOAP_METHOD, values);
	}

	@Override
	protected Object doInBackground(String... params) {
		// Armed before any network work, including token renewal, so a stalled renewal also ends
		// in a timeout delivery.
		handler.sendMessageDelayed(Message.obtain(handler, MSG_TIMEOUT),
				TIMEOUT);

		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,
				this.SOAP_METHOD);
		request.addProperty(SERVICE_KEY, SERVICE_VALUE);

		// Each case copies only its named keys from values; a method not listed is sent with only
		// the service key. getAsString yields null for a key that is absent.
		switch (this.SOAP_METHOD) {
		case "checkAccountExist":
			request.addProperty(PARA_CHECK_ACCOUNT,
					values.getAsString(PARA_CHECK_ACCOUNT));
			break;

		case "getTokenID":
			request.addProperty(PARA_ACCOUNT, values.getAsString(PARA_ACCOUNT));
			request.addProperty(PARA_PASSWORD,
					values.getAsString(PARA_PASSWORD));
			break;

		case "requestEmailVerifyCode":
			request.addProperty(PARA_ACCOUNT, values.getAsString(PARA_ACCOUNT));
			break;

		case "requestSmsVerifyCode":
			request.addProperty(PARA_ACCOUNT, values.getAsString(PARA_ACCOUNT));
			break;

		case "registerAccount":
			request.addProperty(PARA_ACCOUNT, values.getAsString(PARA_ACCOUNT));
			request.addProperty(PARA_VERIFY_CODE,
					values.getAsString(PARA_VERIFY_CODE));
			request.addProperty(PARA_PASSWORD,
					values.getAsString(PARA_PASSWORD));
			request.addProperty(PARA_EMAIL, values.getAsString(PARA_EMAIL));
			request.addProperty(PARA_USER_NAME,
					values.getAsString(PARA_USER_NAME));
			request.addProperty(PARA_USER_NICKNAME,
					values.getAsString(PARA_USER_NICKNAME));
			request.addProperty(PARA_BITTH_YEAR,
					values.getAsString(PARA_BITTH_YEAR));
			request.addProperty(PARA_CITY, values.getAsString(PARA_CITY));
			break;

		case "resetPassword":
			request.addProperty(PARA_ACCOUNT, values.getAsString(PARA_ACCOUNT));
			request.addProperty(PARA_VERIFY_CODE,
					values.getAsString(PARA_VERIFY_CODE));
			request.addProperty(PARA_PASSWORD,
					values.getAsString(PARA_PASSWORD));
			break;

		case "replaceAccount":
			request.addProperty(PARA_VERIFY_CODE,
					values.getAsString(PARA_VERIFY_CODE));
			request.addProperty(PARA_ACCOUNT, values.getAsString(PARA_ACCOUNT));
			request.addProperty(PARA_NEW_ACCOUNT,
					values.getAsString(PARA_NEW_ACCOUNT));
			request.addProperty(PARA_PASSWORD,
					values.getAsString(PARA_PASSWORD));
			break;

		case "getUserInfoData":
			// Token methods renew first. A non-empty renewResp ends the task with that canned JSON
			// instead of a server reply.
			this.renewToken();
			if (!renewResp.equals(""))
				return renewResp;

			// The token in the values is the one just renewed.
			request.addProperty(PARA_TOKEN, values.getAsString(PARA_TOKEN));
			request.addProperty(PARA_ACCOUNT, values.getAsString(PARA_ACCOUNT));
			break;

		case "updateAccount":
			this.renewToken();
			if (!renewResp.equals(""))
				return renewResp;

			request.addProperty(PARA_ACCOUNT, values.getAsString(PARA_ACCOUNT));
			request.addProperty(PARA_TOKEN, values.getAsString(PARA_TOKEN));
			request.addProperty(PARA_EMAIL, values.getAsString(PARA_EMAIL));
			request.addProperty(PARA_USER_NAME,
					values.getAsString(PARA_USER_NAME));
			request.addProperty(PARA_USER_NICKNAME,
					values.getAsString(PARA_USER_NICKNAME));
			request.addProperty(PARA_BITTH_YEAR,
					values.getAsString(PARA_BITTH_YEAR));
			request.addProperty(PARA_CITY, values.getAsString(PARA_CITY));
			break;

		case "getBackupFile":
			this.renewToken();
			if (!renewResp.equals(""))
				return renewResp;

			// The queued 30 s timeout is replaced by a 60 s one counted from this point, and the
			// transport below is built with the same value. The total wait can therefore reach the
			// renewal time plus 60 s.
			this.TIMEOUT = 60 * 1000;
			handler.removeMessages(MSG_TIMEOUT);
			handler.sendMessageDelayed(Message.obtain(handler, MSG_TIMEOUT), TIMEOUT);

			request.addProperty(PARA_TOKEN, values.getAsString(PARA_TOKEN));
			request.addProperty(PARA_ACCOUNT, values.getAsString(PARA_ACCOUNT));
			request.addProperty(PARA_FILE_NAME,
					values.getAsString(PARA_FILE_NAME));
			break;

		case "getBackupFileList":
			this.renewToken();
			if (!renewResp.equals(""))
				return renewResp;

			request.addProperty(PARA_TOKEN, values.getAsString(PARA_TOKEN));
			request.addProperty(PARA_ACCOUNT, values.getAsString(PARA_ACCOUNT));
			break;

		case "uploadfile":
			this.renewToken();
			if (!renewResp.equals(""))
				return renewResp;

			this.TIMEOUT = 60 * 1000;
			handler.removeMessages(MSG_TIMEOUT);
			handler.sendMessageDelayed(Message.obtain(handler, MSG_TIMEOUT), TIMEOUT);

			request.addProperty(
					PARA_TOKEN, // "TokenID"
					values.getAsString(PARA_TOKEN));
			request.addProperty(
					PARA_FILE_ENCODED_DATA, // "fileString"
					values.getAsString(PARA_FILE_ENCODED_DATA));
			request.addProperty(
					PARA_FILE_NAME, // "filename"
					values.getAsString(PARA_FILE_NAME));
			request.addProperty(
					PARA_ACCOUNT, // "account"
					values.getAsString(PARA_ACCOUNT));

			break;

		default:
			break;
		}

		// SOAP 1.1 envelope; the dotNet flag makes ksoap2 serialize for .NET-style services.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		if (AppCall.IsLogging()) {
			// the request holds passwords and tokens, so only the method is logged
			Log.i(TAG, SOAP_METHOD);
		}

		List<HeaderProperty> headers = new ArrayList<>();
		Object response = null;
		// This timeout bounds the HTTP exchange itself, separately from the Handler timer.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(
				SOAP_ADDRESS, TIMEOUT);
		try {
			androidHttpTransport.call(SOAP_ACTION, envelope, headers);

			response = envelope.getResponse();

		} catch (UnknownHostException e) {
			response = null;
		} catch (Exception e) {
			response = null;
			e.printStackTrace();
		}

		Log.i(TAG, "doInBackground DONE");

		// Removing the pending message keeps a late timer from reporting a timeout after a real
		// result.
		handler.removeMessages(MSG_TIMEOUT);

		return response;
	}

	/**
	 * Written by the renewal thread and read after join, which makes the write visible to the
	 * caller. It only changes when a reply arrives and parses, so a failed call or bad JSON leaves
	 * its earlier value.
	 */
	String renewResp = "";

	/**
	 * Fetches a new token on a separate thread and waits for it; sets
	 * renewResp to an error response if the token is rejected or the renewal
	 * took longer than TIMEOUT.
	 */
	private void renewToken() {
		long renewStart = System.currentTimeMillis();

		Thread renew = new Thread(new Runnable() {
			@Override
			public void run() {
				// Uses the stored credentials from Utils, not the account in values.
				SoapObject requestToken = new SoapObject(
						WSDL_TARGET_NAMESPACE, "getTokenID");
				requestToken.addProperty(SERVICE_KEY, SERVICE_VALUE);
				requestToken.addProperty(PARA_ACCOUNT,
						Utils.getAccount(context));
				requestToken.addProperty(PARA_PASSWORD,
						Utils.getPassword(context));

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(requestToken);

				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						SOAP_ADDRESS, TIMEOUT);
				Object response = null;
				try {
					androidHttpTransport.call(SOAP_ADDRESS + "#"
							+ "getTokenID", envelope);
					response = envelope.getResponse();
				} catch (UnknownHostException e) {
					response = null;
				} catch (Exception e) {
					response = null;
					e.printStackTrace();
				}

				// On ResultCode 0 the new token and its expiry are stored through Utils, and the
				// token into the request's values, before the caller continues. Any other code marks the token as invalid.
				if (response != null) {
					try {
						JSONObject serverResponse = new JSONObject(
								response.toString());
						int retCode = serverResponse.getInt("ResultCode");
						if (retCode == 0) {
							JSONObject data = serverResponse
									.getJSONObject("ResultData");
							String token = data.getString("user_tokenid");
							String expireDateStr = data
									.getString("user_tokenEdate");
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy-MM-dd");
							Utils.setToken(context, token);
							// Puts the token into values so the switch in doInBackground sends the
							// fresh one.
							values.put(PARA_TOKEN, token);
							Utils.setTokenExpire(context,
									formatter.parse(expireDateStr));

							renewResp = "";
						} else {
							renewResp = TOKEN_INVALID_RESPONSE;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

			}
		});

		try {
			renew.start();
			renew.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Measured on the calling thread around the join, with TIMEOUT still at 30 s because the
		// larger timeouts are set after renewal. For example, a 31 000 ms renewal gives 31 000 >
		// 30 000, and the task returns TIMEOUT_RESPONSE even if a token was stored.
		long elapsed = System.currentTimeMillis() - renewStart;
		if (elapsed > TIMEOUT) {
			renewResp = TIMEOUT_RESPONSE;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		// The first call wins; a second call, from the timer or from normal completion, returns
		// early.
		if (!isProcessed)
			isProcessed = true;
		else
			return;

		if (listener != null) {
			listener.onPostExecute(SOAP_METHOD, values, result);
		}
	}

	/*
	 * Receives the state of a WS call. onPreExecute() is invoked from the
	 * task's onPreExecute(), onPostExecute() once from the task's
	 * onPostExecute() or on timeout.
	 */
	public interface IWSListener {

		void onPreExecute(String method, ContentValues values);

		void onPostExecute(String method, ContentValues values, Object result);
	}

	/**
	 * WSListener maps an integer from values to these constants by ordinal, so reordering them
	 * changes meaning.
	 */
	public enum CHECK_ACCOUNT_ACTION {
		SMS_WHEN_ACCOUNT_NOT_EXIST, SMS_WHEN_ACCOUNT_EXIST, EMAIL_WHEN_ACCOUNT_EXIST
	};
}
