/*
 * Lets a logged-in user edit the account's email, nickname, four-digit birth year and city, or log
 * out. On the first resume it calls getTokenID with the stored account and password and shows a
 * busy overlay until the reply arrives. Save is enabled only while the email text is at least
 * eight characters long. Save sends updateAccount. A successful reply writes the saved values to
 * shared preferences and closes the page. The mbPause and mbExit flags hold back a reply-driven
 * exit until the next onResume when the reply arrives while paused. Logout clears the login flag,
 * sends a local broadcast and closes the page.
 */
package torvinor.apk.Menu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.sdk.AppCall;

import org.json.JSONException;
import org.json.JSONObject;

import torvinor.apk.BP01System;
import torvinor.apk.Menu.WebService.IWSMethod;
import torvinor.apk.Menu.WebService.Utils;
import torvinor.apk.Menu.WebService.WSAsyncTask;
import torvinor.apk.MainActivity;
import torvinor.apk.R;
import torvinor.apk.SystemBusy;
import torvinor.apk.Utils.CustomNumberPicker;

public class Account extends Fragment  implements
        View.OnClickListener,
        WSAsyncTask.IWSListener,
        IWSMethod,
        NumberPicker.OnValueChangeListener {
    final public static String NAME = Account.class.getName();
    private final String LOG_TAG = "[Account]";
    /**
     * Key of the integer status in each web-service reply; the RES_ constants below are the values
     * it is compared against.
     */
    private final String RESULT_CODE = "ResultCode";
    private final String RESULT_DATA = "ResultData";
    private final int RES_SUCCESS = 0;
    private final int RES_ACCOUNT_NOT_FOUND = 2;
    private final int RES_TOKEN_INVALID= 4;

    /**
     * True while a SystemBusy overlay has been added by SetBusy(true). onPause uses it to decide
     * whether to remove the overlay.
     */
    private boolean mbBusying = false;
    /**
     * Set when a reply that should close the page arrives while paused. onResume then calls Exit.
     */
    private boolean mbExit = false;
    /**
     * True from onPause until the following onResume. While true, onStart skips InitResource so
     * edits are kept, and onResume skips the account check.
     */
    private boolean mbPause = false;
    /**
     * Set while an updateAccount request is outstanding; Back, Save and Logout are ignored until
     * its reply clears it.
     */
    private boolean mbWaitCmdBack = false; //指令回應確認旗標
    /**
     * Snapshots of the fields taken when Save is pressed. Only these values are written to
     * preferences on success, so edits made while the request is in flight are not stored.
     */
    private String mEmail = "";
    private String mNickName = "";
    private String mBirthday = "";
    private String mCity = "";
    /**
     * The four digits of the birth year as chosen in the picker dialog. They stay at -1 until the
     * dialog is first opened.
     */
    private int mBirthdayFirst = -1;
    private int mBirthdaySecond = -1;
    private int mBirthdayThird = -1;
    private int mBirthdayFourth = -1;

    /**
     * The reply arrives in onPostExecute under the method name getTokenID. Success, codes 2 and 4,
     * any other code and a null result each clear the overlay; codes 2 and 4 also show the sign-in
     * dialog.
     */
    private void CheckAccountState()
    {
        SetBusy(true);
        ContentValues cv = new ContentValues();
        cv.put("skipUiPreExecute", true);
        cv.put("account", Utils.getUserInfo(getActivity()).account);
        cv.put("pwd", Utils.getUserInfo(getActivity()).password);
        WSAsyncTask task = new WSAsyncTask(getActivity(), this, "getTokenID", cv);
        task.execute();
    }

    /**
     * Hides the soft keyboard before popping the back stack, so it does not stay open over the
     * previous page.
     */
    private void Exit()
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        getFragmentManager().popBackStack();
    }

    private void InitLayout()
    {
        ImageButton pImageButton;

        //-----------------------------
        // Function bar
        pImageButton = (ImageButton) getActivity().findViewById(R.id.ibFunctionBar_Back);
        pImageButton.setOnClickListener(this);

        EditText pEditText;

        //-----------------------------
        //Card2
        pEditText = (EditText) getActivity().findViewById(R.id.etAccount_EmailData);
        // Save enabling is recomputed after every edit of the email field.
        pEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //update store state
                UpdateStoreState();
            }
        });

        //Birthday
        getActivity().findViewById(R.id.tvAccount_BirthdayData).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The dialog opens only on ACTION_DOWN. Returning false leaves the event
                        // to the view's own handling.
                        if(event.getAction() == MotionEvent.ACTION_DOWN) {

                            LayoutInflater inflater =
                                    (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View pView = inflater.inflate(R.layout.picker_birthday, null);
                            String birthday =
                                    ((TextView)getActivity().findViewById(R.id.tvAccount_BirthdayData)).getText().toString();

                            CustomNumberPicker picker;
                            picker = (CustomNumberPicker) pView.findViewById(R.id.npPicker_BirthdayFirst);
                            picker.setMaxValue(2);
                            picker.setMinValue(1);
                            // Existing text is read one character per digit, so it must start with
                            // four digits; for example, "1985" gives 1, 9, 8, 5. Empty text starts
                            // the pickers at 1, 0, 0, 0. The first picker is limited to 1–2, so
                            // the year is always between 1000 and 2999.
                            if (!birthday.isEmpty()) {
                                mBirthdayFirst = Integer.parseInt(birthday.substring(0,1));
                                picker.setValue(mBirthdayFirst);
                                picker.setOnValueChangedListener(Account.this);
                            }
                            else {
                                mBirthdayFirst = 1;
                                picker.setValue(mBirthdayFirst);
                                picker.setOnValueChangedListener(Account.this);
                            }


                            picker = (CustomNumberPicker) pView.findViewById(R.id.npPicker_BirthdaySecond);
                            picker.setMaxValue(9);
                            picker.setMinValue(0);
                            if (!birthday.isEmpty()) {
                                mBirthdaySecond = Integer.parseInt(birthday.substring(1,2));
                                picker.setValue(mBirthdaySecond);
                                picker.setOnValueChangedListener(Account.this);
                            }
                            else {
                                mBirthdaySecond = 0;
                                picker.setValue(mBirthdaySecond);
                                picker.setOnValueChangedListener(Account.this);
                            }


                            picker = (CustomNumberPicker) pView.findViewById(R.id.npPicker_BirthdayThird);
                            picker.setMaxValue(9);
                            picker.setMinValue(0);
                            if (!birthday.isEmpty()) {
                                mBirthdayThird = Integer.parseInt(birthday.substring(2,3));
                                picker.setValue(mBirthdayThird);
                                picker.setOnValueChangedListener(Account.this);
                            }
                            else {
                                mBirthdayThird = 0;
                                picker.setValue(mBirthdayThird);
                                picker.setOnValueChangedListener(Account.this);
                            }

                            picker = (CustomNumberPicker) pView.findViewById(R.id.npPicker_BirthdayFourth);
                            picker.setMaxValue(9);
                            picker.setMinValue(0);
                            if (!birthday.isEmpty()) {
                                mBirthdayFourth = Integer.parseInt(birthday.substring(3,4));
                                picker.setValue(mBirthdayFourth);
                                picker.setOnValueChangedListener(Account.this);
                            }
                            else {
                                mBirthdayFourth = 0;
                                picker.setValue(mBirthdayFourth);
                                picker.setOnValueChangedListener(Account.this);
                            }

                            TextView pTitle = new TextView(getActivity());
                            pTitle.setHeight((int)getResources().getDimension(R.dimen.height_alert_dialog_title));
                            pTitle.setText(getString(R.string.Field_Set_value));
                            pTitle.setGravity(Gravity.CENTER);
                            pTitle.setTextSize(16);

                            AlertDialog.Builder DlgBuilder = new AlertDialog.Builder(getActivity());
                            DlgBuilder.setView(pView);
                            DlgBuilder.setCustomTitle(pTitle);
                            // There is no other button, and the dialog is not cancelable, so OK is
                            // the only way to close it. Choosing OK always writes the picked year.
                            DlgBuilder.setCancelable(false);
                            DlgBuilder.setPositiveButton(getString(R.string.Field_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The digits are recombined positionally, for example 1, 9, 8,
                                    // 5 gives 1000 + 900 + 80 + 5 = 1985. The first digit is at
                                    // least 1, so "%d" always yields four characters.
                                    int thousands = mBirthdayFirst * 1000;
                                    int hundreds = mBirthdaySecond * 100;
                                    int tens = mBirthdayThird * 10;
                                    int ones = mBirthdayFourth;
                                    String value_str = String.format("%d", thousands + hundreds + tens + ones);
                                    ((TextView)getActivity().findViewById(R.id.tvAccount_BirthdayData)).setText(value_str);
                                }
                            });
                            DlgBuilder.show();
                        }
                        return false;
                    }
                });

        Button pButton = (Button)getActivity().findViewById(R.id.btnAccount_Logout);
        pButton.setOnClickListener(this);
    }

    private void InitResource()
    {
        TextView pTextView;
        EditText pEditText;

        pTextView = (TextView)getActivity().findViewById(R.id.tvAccount_PhoneTitle);
        // The stored account has dash-separated parts; the label shows the second part, which is
        // the text between the first and second dash.
        pTextView.setText(getString(R.string.Reginfo_Phone_number) + Utils.getUserInfo(getActivity()).account.split("-")[1]);
        pEditText = (EditText)getActivity().findViewById(R.id.etAccount_EmailData);
        pEditText.setText(Utils.getUserInfo(getActivity()).email);
        pEditText = (EditText)getActivity().findViewById(R.id.etAccount_NicknameData);
        pEditText.setText(Utils.getUserInfo(getActivity()).nickname);
        pTextView = (TextView)getActivity().findViewById(R.id.tvAccount_BirthdayData);
        // Only the first four characters of the stored birth year are shown; a shorter value is
        // shown as it is.
        String birthday = Utils.getUserInfo(getActivity()).birthyear;
        if(4 < birthday.length())
            birthday = birthday.substring(0, 4);
        pTextView.setText(birthday);
        pEditText = (EditText)getActivity().findViewById(R.id.etAccount_CityData);
        pEditText.setText(Utils.getUserInfo(getActivity()).city);

        getActivity().findViewById(R.id.ibFunctionBar_Save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.ibFunctionBar_Back:
            {
                // Back is ignored while an updateAccount reply is pending.
                if(!mbWaitCmdBack) {
                    Exit();
                }
                break;
            }
            case R.id.ibFunctionBar_Save:
            {
                if(!mbWaitCmdBack) {
                    // The work is posted to the UI thread. The network is checked before anything
                    // is sent.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ConnectivityManager conn_mgr = (ConnectivityManager) getActivity().getSystemService(
                                    Context.CONNECTIVITY_SERVICE);
                            // With no connected network, nothing is sent: the user sees a toast
                            // and the page closes, discarding the edits.
                            if (conn_mgr.getActiveNetworkInfo() != null &&
                                    conn_mgr.getActiveNetworkInfo().isConnected()) {
                                SetBusy(true);
                                // The flag is set before the task starts, so further taps on Back,
                                // Save and Logout do nothing until onPostExecute clears it.
                                mbWaitCmdBack = true;
                                mEmail = ((EditText) getActivity().findViewById(R.id.etAccount_EmailData)).getText().toString();
                                mNickName = ((EditText) getActivity().findViewById(R.id.etAccount_NicknameData)).getText().toString();
                                mBirthday = ((TextView) getActivity().findViewById(R.id.tvAccount_BirthdayData)).getText().toString();
                                mCity = ((EditText) getActivity().findViewById(R.id.etAccount_CityData)).getText().toString();

                                ContentValues cv = new ContentValues();
                                cv.put("account", Utils.getUserInfo(getActivity()).account);
                                // The name is sent unchanged from stored user info; only email,
                                // nickname, birth year and city come from the page.
                                cv.put("TokenID", Utils.getToken(getActivity()));
                                cv.put("email", mEmail);
                                cv.put("userName", Utils.getUserInfo(getActivity()).name);
                                cv.put("userNickname", mNickName);
                                cv.put("birthYear", mBirthday);
                                cv.put("city", mCity);

                                WSAsyncTask task = new WSAsyncTask(getActivity(), Account.this, "updateAccount", cv);
                                task.execute();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.Toast_service_internet_err), Toast.LENGTH_SHORT).show();
                                Exit();
                            }
                        }
                    });
                }
                break;
            }
            case R.id.btnAccount_Logout:
            {
                if(!mbWaitCmdBack) {
                    // Clears the stored login state first. It then sends a local broadcast on the
                    // app's request action with code CODE_RUN_LOGIN, and leaves the page.
                    Utils.setLogin(getActivity(), false);
                    Intent requestIntent;
                    requestIntent = new Intent("torvinor.apk.interaction.request");
                    requestIntent.putExtra("torvinor.apk.interaction.request.code", MainActivity.CODE_RUN_LOGIN);
                    LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
                    Exit();
                }
                break;
            }
            default:
                Log.d(LOG_TAG, "un-Implement");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.menu_account, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the overlay here means a reply arriving while paused finds no overlay tag, and
        // its SetBusy(false) does nothing.
        mbPause = true;
        if(mbBusying)
            SetBusy(false);
    }

    @Override
    public void onPostExecute(String sMethod, ContentValues cv, Object result) {
        // A null result means the request failed. The error toast is shown and the page is usable
        // again; a paused page exits, deferred to onResume as on success.
        if(null == result) {
            SetBusy(false);
            mbWaitCmdBack = false;
            if(getActivity() != null)
                Toast.makeText(getActivity(), getString(R.string.Toast_service_internet_err), Toast.LENGTH_SHORT).show();
            if(mbPause)
                mbExit = true;
        }
        else {
            Log.d(LOG_TAG, result.toString());
            JSONObject jObj;

            try {
                jObj = new JSONObject(result.toString());
                // Every branch that matches a code clears the overlay. They differ in whether
                // mbWaitCmdBack is cleared and whether the page closes.
                switch(jObj.getInt(RESULT_CODE)) {
                    case RES_SUCCESS: {
                        //成功
                        switch (sMethod) {

                            // On success only the overlay is cleared; the reply content is not
                            // read.
                            case "getTokenID":
                            {
                                SetBusy(false);
                                break;
                            }
                            case "updateAccount": {
                                //Account Data write to SharedPreferences
                                mbWaitCmdBack = false;
                                // The Save-time snapshots are written, each with its own
                                // synchronous commit, to the account preferences named by
                                // Utils.spAccount.
                                SharedPreferences sp =
                                        BP01System.GetInstance().getSharedPreferences(Utils.spAccount, Context.MODE_PRIVATE);
                                sp.edit().putString(Utils.KEY_EMAIL, mEmail).commit();
                                sp.edit().putString(Utils.KEY_USER_NICKNAME, mNickName).commit();
                                sp.edit().putString(Utils.KEY_BIRTH_YEAR, mBirthday).commit();
                                sp.edit().putString(Utils.KEY_CITY, mCity).commit();

                                SetBusy(false);
                                // The page closes at once if it is visible. Otherwise mbExit
                                // defers the close to onResume.
                                if (false == mbPause)
                                    Exit();
                                else
                                    mbExit = true;
                                break;
                            }
                        }
                        break;
                    }
                    // Both codes show the unusual sign-in dialog. mbWaitCmdBack stays set, so
                    // Back, Save and Logout remain ignored until the dialog's OK logs out and
                    // leaves.
                    case RES_ACCOUNT_NOT_FOUND:
                    case RES_TOKEN_INVALID: {
                        SetBusy(false);
                        ShowErrorMessage();
                        break;
                    }
                    // Any other code makes the page usable again without saving and without a
                    // message.
                    default: {
                        SetBusy(false);
                        mbWaitCmdBack = false;
                        break;
                    }
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON, or has no integer ResultCode, is only logged; no
                // flag or overlay is changed.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPreExecute(String method, ContentValues cv) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after creation runs the account check. A resume after a pause instead
        // performs any deferred exit and clears the pause flag.
        if(false == mbPause) {
            CheckAccountState();
        }
        else {
            if(mbExit)
                Exit();
            mbPause = false;
        }
        // Recomputed on each resume, so the Save state matches the email field restored after a
        // pause.
        UpdateStoreState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A return from pause keeps the fields as the user left them.
        if(false == mbPause)
            InitResource();
        InitLayout();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Each picker writes only its own digit; the dialog's OK button combines the four digits.
        switch(picker.getId()) {
            case R.id.npPicker_BirthdayFirst: {
                mBirthdayFirst = newVal;
                break;
            }
            case R.id.npPicker_BirthdaySecond: {
                mBirthdaySecond = newVal;
                break;
            }
            case R.id.npPicker_BirthdayThird: {
                mBirthdayThird = newVal;
                break;
            }
            case R.id.npPicker_BirthdayFourth: {
                mBirthdayFourth = newVal;
                break;
            }
            default: {
                Log.d(LOG_TAG, "un-Implement");
                break;
            }
        }
    }

    /**
     * The overlay is identified by the tag SystemBusy.NAME. Adding it commits at once and needs
     * the fragment attached. Removal is posted to the UI thread and does nothing if the fragment
     * has lost its activity or manager. mbBusying is cleared only when an overlay is actually
     * found and removed.
     */
    private void SetBusy(boolean FlagOn)
    {
        if(FlagOn) {
            mbBusying = true;
            FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
            tTransaction.add(R.id.flPASESA_Main, new SystemBusy(), SystemBusy.NAME);
            tTransaction.commit();
        }
        else if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	if (getFragmentManager() != null) {
	                    if (getFragmentManager().findFragmentByTag(SystemBusy.NAME) != null) {
	                        mbBusying = false;
	                        FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
	
	                        tTransaction.remove(getFragmentManager().findFragmentByTag(SystemBusy.NAME));
	                        tTransaction.commit();
	                    }
                	}
                }
            });
        }
    }

    /**
     * Shown for codes 2 and 4. The dialog cannot be cancelled; OK clears the login state through
     * AppCall's instance and leaves the page.
     */
    private void ShowErrorMessage() {
        //異常登入通知

        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.Dialog_Unusual_sign_ins_desc))
                .setPositiveButton(getString(R.string.Field_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.setLogin(AppCall.GetInstance(), false);
                        Exit();
                    }
                }).setCancelable(false).show();
    }

    private void UpdateStoreState()
    {
        boolean bFlag;
        EditText etText;
        int msgLength;
        bFlag = false;
        etText = (EditText) getActivity().findViewById(R.id.etAccount_EmailData);
        msgLength = etText.getText().toString().length();
        if (8 <= msgLength) {
            bFlag = true;
        }
        getActivity().findViewById(R.id.ibFunctionBar_Save).setEnabled(bFlag);
    }
}
