/*
 * Drives a phone-number sign-up screen. The user picks a country, enters a number of that
 * country's length and requests an SMS code, then fills in the code, password, confirmation and
 * email before the register button unlocks. Text watchers feed two checks: one enables the
 * send-code button through mHandler messages, the other enables the register button directly.
 * Network work is handed to the hosting WSActivity for account checks, registration and returning
 * to login. Three layout listeners collect measured heights into shared fields to size a spacer,
 * and onPause wipes the inputs.
 */
package torvinor.apk.Menu.WebService;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import torvinor.apk.R;
import torvinor.apk.Utils.CustomNumberPicker;

public class FragRegister extends Fragment implements IFragFlow, View.OnClickListener, NumberPicker.OnValueChangeListener {
    private static final String  TAG                       = FragRegister.class.getSimpleName();
    /**
     * What codes handled by mHandler. Enable and disable come from the phone-number watcher;
     * countdown comes from the send-code click and from the handler itself.
     */
    private static final int     MSG_ENABLE_SMS_VERIFY     = 1;
    private static final int     MSG_DISABLE_SMS_VERIFY    = 2;
    private static final int     MSG_COUNTDOWN_SMS_VERIFY  = 3;

    /**
     * Set by onConfigurationChanged and consumed once in onResume to rebuild the view.
     */
    private boolean              isConfigurationChanged    = false;
    /**
     * Measured heights in pixels of the top panel, the shifting block and the register button.
     * Each stays 0 until its layout listener sees a positive height.
     */
    private int                  topHeight                 = 0;
    private int                  shiftHeight               = 0;
    private int                  buttonHeight              = 0;
    /**
     * True while the birthday dialog is open, so repeated taps on the birth row do not stack
     * dialogs. Only the dialog's OK button clears it, and the dialog cannot be cancelled.
     */
    private boolean              mbShowing                 = false;
    /**
     * The four year digits chosen in the birthday pickers, where -1 means not chosen yet. The
     * first opening of the dialog replaces them with 1, 9, 0, 0. They survive onPause, so
     * reopening shows the last choice.
     */
    private int                  mBirthdayFirst            = -1;
    private int                  mBirthdaySecond           = -1;
    private int                  mBirthdayThird            = -1;
    private int                  mBirthdayFourth           = -1;
    /**
     * Tracks whether the optional detail section is expanded; it is used only to pick the arrow
     * icon.
     */
    private boolean              isDetail                  = false;

    private ScrollView           scrollView;
    private View                 scrollPadding;
    private RelativeLayout       rlBack, rlTop;
    private Spinner              spinCountry;
    private TextView             tvPhone, tvSmsCode, tvPassword, tvConfirmPassword, tvEmail, tvBirthData;
    private EditText             etPhone, etSmsCode, etPassword, etConfirmPassword, etEmail, etNickname, etCity;
    private LinearLayout         llShiftHeight,llDetail,llDetailSetting;
    private Button               btnSendVerifyCode, btnRegister;
    private ImageView            ivDetail;

    private CountryAdapter       countryAdapter;
    /**
     * The phone-length watcher installed for the current country, kept so updateCountryItem can
     * detach it before adding a new one.
     */
    private TextWatcher          accountWatcher;

    /**
     * Every branch touches btnSendVerifyCode, so messages are meant to run while the view exists.
     * onPause removes pending countdown messages before pausing the handler.
     */
    private PauseHandler         mHandler                  = new PauseHandler() {
        @Override
        protected void processMessage(Activity activity, Message msg) {
            switch (msg.what) {
                case MSG_ENABLE_SMS_VERIFY:
                    // Dropping any queued countdown stops a delayed tick from disabling the button
                    // again after it was enabled here.
                    removeMessages(MSG_COUNTDOWN_SMS_VERIFY);
                    btnSendVerifyCode.setEnabled(true);
                    btnSendVerifyCode.setTextColor(getResources().getColor(R.color.ws_button_text));
                    break;
                case MSG_DISABLE_SMS_VERIFY:
                    removeMessages(MSG_COUNTDOWN_SMS_VERIFY);
                    btnSendVerifyCode.setEnabled(false);
                    btnSendVerifyCode.setTextColor(getResources().getColor(R.color.ws_button_text_disable));
                    break;
                case MSG_COUNTDOWN_SMS_VERIFY:
                    // arg1 carries the remaining count; the send-code click supplies
                    // Utils.CONST_SMS_VERIFY_COUNTDOWN_TIMER.
                    int countDown = msg.arg1;
                    btnSendVerifyCode.setEnabled(false);
                    btnSendVerifyCode.setTextColor(getResources().getColor(R.color.ws_button_text_disable));
                    // The follow-up message is posted with arg1 0, so when it arrives 60000 ms
                    // later it takes the else branch. A starting count of 1 or less takes the else
                    // branch at once. Either way the button ends with the resend label and
                    // re-enabled.
                    if (countDown - 1 > 0) {
                        sendMessageDelayed(Message.obtain(mHandler, MSG_COUNTDOWN_SMS_VERIFY, 0, 0), 60000);
                    } else {
                        btnSendVerifyCode.setText(R.string.Reginfo_Resend_verification_code);
                        // Enabling goes through the queue rather than inline, so the MSG_ENABLE
                        // case also clears any leftover countdown.
                        sendEmptyMessage(MSG_ENABLE_SMS_VERIFY);
                    }
                    break;
            }
        }
    };

    /**
     * Plain factory; the fragment takes no arguments.
     */
    public static FragRegister newInstance() {
        return new FragRegister();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the whole form and wires its listeners. It runs again after the detach/attach in
        // onResume, so every view reference and listener here is replaced on each rebuild.
        View v = inflater.inflate(R.layout.frag_register, container, false);
        // field
        scrollView = (ScrollView) v.findViewById(R.id.scroll_view);
        scrollPadding = v.findViewById(R.id.scroll_padding);
        rlBack = (RelativeLayout) v.findViewById(R.id.rl_top_left);
        rlTop = (RelativeLayout) v.findViewById(R.id.rl_toppanel);
        llDetail = (LinearLayout)v.findViewById(R.id.ll_detail);
        llDetailSetting = (LinearLayout)v.findViewById(R.id.ll_detail_setting);
        llShiftHeight = (LinearLayout) v.findViewById(R.id.ll_shift_height);
        spinCountry = (Spinner) v.findViewById(R.id.spin_country);
        tvPhone = (TextView) v.findViewById(R.id.tv_phone);
        tvSmsCode = (TextView) v.findViewById(R.id.tv_smscode);
        tvPassword = (TextView) v.findViewById(R.id.tv_password);
        tvConfirmPassword = (TextView) v.findViewById(R.id.tv_confirm_password);
        tvEmail = (TextView) v.findViewById(R.id.tv_email);
        tvBirthData = (TextView) v.findViewById(R.id.tv_birth_data);
        etPhone = (EditText) v.findViewById(R.id.et_phone);
        etSmsCode = (EditText) v.findViewById(R.id.et_smscode);
        etPassword = (EditText) v.findViewById(R.id.et_password);
        etConfirmPassword = (EditText) v.findViewById(R.id.et_confirm_password);
        etEmail = (EditText) v.findViewById(R.id.et_email);
        etNickname = (EditText) v.findViewById(R.id.et_nickname);
        etCity     = (EditText) v.findViewById(R.id.et_city);
        ivDetail   = (ImageView) v.findViewById(R.id.iv_detail);
        btnSendVerifyCode = (Button) v.findViewById(R.id.btn_send_verify_code);
        btnRegister = (Button) v.findViewById(R.id.btn_register);
        rlBack.setOnClickListener(this);
        llDetail.setOnClickListener(this);
        btnSendVerifyCode.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        v.findViewById(R.id.ll_birth).setOnClickListener(this);

        // One shared watcher re-evaluates the register button whenever the code, password,
        // confirmation or email text changes.
        TextWatcher checkRegisterable = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                checkRegisterEnable();
            }
        };
        etSmsCode.addTextChangedListener(checkRegisterable);
        etPassword.setHint(getString(R.string.Reginfo_Password_character, "4-8"));
        etPassword.addTextChangedListener(checkRegisterable);
        etConfirmPassword.addTextChangedListener(checkRegisterable);
        etEmail.addTextChangedListener(checkRegisterable);

        // layout adjust
        rlTop.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int availableHeight = rlTop.getHeight();
                if (availableHeight > 0) {
                    rlTop.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    topHeight = availableHeight;
                    setSrollPadding();
                }
            }
        });
        llShiftHeight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int availableHeight = llShiftHeight.getHeight();
                if (availableHeight > 0) {
                    llShiftHeight.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    shiftHeight = availableHeight;
                    setSrollPadding();
                }
            }
        });
        btnRegister.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int availableHeight = btnRegister.getHeight();
                if (availableHeight > 0) {
                    btnRegister.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    buttonHeight = availableHeight;
                    setSrollPadding();
                }
            }
        });

        // button press
        btnSendVerifyCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnSendVerifyCode.setTextColor(getResources().getColor(R.color.white));
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    btnSendVerifyCode.setTextColor(getResources().getColor(R.color.ws_button_text));
                }
                return false;
            }
        });

        Spannable WordtoSpan;

        // Only the leading asterisk (span 0 to 1) is coloured red, marking a required field; the
        // same pattern repeats for the next four labels.
        WordtoSpan = new SpannableString("*" + getString(R.string.Reginfo_Phone_number));
        WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPhone.setText(WordtoSpan);

        WordtoSpan = new SpannableString("*" + getString(R.string.Reginfo_Enter_the_code));
        WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvSmsCode.setText(WordtoSpan);

        WordtoSpan = new SpannableString("*" + getString(R.string.Reginfo_Password));
        WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPassword.setText(WordtoSpan);

        WordtoSpan = new SpannableString("*" + getString(R.string.Reginfo_Confrim_password));
        WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvConfirmPassword.setText(WordtoSpan);

        WordtoSpan = new SpannableString("*" + getString(R.string.Reginfo_Email));
        WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvEmail.setText(WordtoSpan);

        // load country code data
        countryAdapter = new CountryAdapter(getActivity(), Utils.getSupportCountryCodeList());
        spinCountry.setAdapter(countryAdapter);
        spinCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Switching country installs a new length watcher and clears the number. Clearing
                // fires that new watcher, which disables the send-code button.
                Utils.CountryItem item = Utils.getSupportCountryCodeList().get(position);
                updateCountryItem(item);
                etPhone.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        etPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the selected entry is the ISO_NONE placeholder, the phone field is not
                // focusable, so a tap opens the country list instead.
                if (((Utils.CountryItem)spinCountry.getSelectedItem()).isoStr.equals(Utils.ISO_NONE))
                    spinCountry.performClick();
            }
        });
        // Preselects the first supported country whose isoStr equals the SIM's country code; with
        // no match the spinner keeps its initial item. A selection fires onItemSelected, which
        // configures the phone field.
        TelephonyManager teleMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String phoneCountry = teleMgr.getSimCountryIso();
        for (int i = 0; i < Utils.getSupportCountryCodeList().size(); i++) {
            Utils.CountryItem item = Utils.getSupportCountryCodeList().get(i);
            if (item.isoStr.equals(phoneCountry)) {
                spinCountry.setSelection(i);
                break;
            }
        }

        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only records the change; the view rebuild waits for onResume so it happens through a
        // fragment transaction.
        isConfigurationChanged = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isConfigurationChanged) {
            isConfigurationChanged = false;
            // Detaching and reattaching destroys and recreates this fragment's view, so
            // onCreateView inflates the layout again for the new configuration.
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
        // Paired with mHandler.pause() in onPause; the activity passed here is what the handler
        // hands to processMessage.
        mHandler.resume(getActivity());
    }

    @Override
    public void onPause() {
        // Stops the countdown first so no delayed tick is pending while the form is cleared.
        mHandler.removeMessages(MSG_COUNTDOWN_SMS_VERIFY);
        // Clearing the fields also fires their watchers. Emptying the phone posts a disable
        // message, and emptying the code, password or email disables the register button. All of
        // this happens before mHandler.pause(), which comes last.
        spinCountry.setSelection(0);
        etPhone.setText("");
        etSmsCode.setText("");
        etPassword.setText("");
        etConfirmPassword.setText("");
        etEmail.setText("");
        etNickname.setText("");
        // The birth text is cleared, but the picker digits in the mBirthday fields are kept.
        tvBirthData.setText("");
        etCity.setText("");

        mHandler.pause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        ((WSActivity) getActivity()).getPauseHandler().obtainMessage(WSActivity.MSG_SHOW_LOGIN).sendToTarget();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; all five click targets registered in onCreateView share this
        // handler.
        switch (v.getId()) {
            case R.id.rl_top_left:
                ((WSActivity) getActivity()).getPauseHandler().obtainMessage(WSActivity.MSG_SHOW_LOGIN).sendToTarget();
                break;
            case R.id.btn_send_verify_code:
                if (Utils.isConnected(getActivity())) {
                    // The countdown message is queued before the request is made. It disables the
                    // button and arms the resend timer whatever the request's result.
                    mHandler.obtainMessage(MSG_COUNTDOWN_SMS_VERIFY, Utils.CONST_SMS_VERIFY_COUNTDOWN_TIMER, 0).sendToTarget();
                    // check if phone number occupied
                    Utils.CountryItem item = (Utils.CountryItem) spinCountry.getSelectedItem();
                    // The account string is the country's isoCode, a dash, then the typed digits;
                    // for example, isoCode 86 with 13800000000 gives "86-13800000000". It goes to
                    // the activity's existence check with the SMS_WHEN_ACCOUNT_NOT_EXIST action.
                    String account = String.valueOf(item.isoCode) + "-" + etPhone.getText().toString();
                    ((WSActivity) getActivity()).requestCheckAccountExist(account,
                            WSAsyncTask.CHECK_ACCOUNT_ACTION.SMS_WHEN_ACCOUNT_NOT_EXIST);
                } else {
                    WSActivity.showToast(getActivity(), getString(R.string.Toast_service_internet_err));
                }
                break;
            case R.id.btn_register:
                // Checks run in order: the code through Utils.isVerified, then password equality,
                // then connectivity. The first failure shows its own toast and nothing is sent.
                if (Utils.isVerified(etSmsCode.getText().toString())) {
                    if (etPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
                        if (Utils.isConnected(getActivity())) {
                            Utils.CountryItem item = (Utils.CountryItem) spinCountry.getSelectedItem();
                            // Built the same way as for the send-code request.
                            String account = String.valueOf(item.isoCode) + "-" + etPhone.getText().toString();
                            ((WSActivity) getActivity()).requestRegisterAccount(account, etSmsCode.getText().toString(),
                                                                                etPassword.getText().toString(), etEmail.getText().toString(),
                                                                                etNickname.getText().toString(),etNickname.getText().toString(),
                                                                                tvBirthData.getText().toString(),etCity.getText().toString());
                        } else {
                            WSActivity.showToast(getActivity(), getString(R.string.Toast_service_internet_err));
                        }
                    } else {
                        WSActivity.showToast(getActivity(), getString(R.string.Data_Verify_Message_password_error));
                    }
                } else {
	                WSActivity.showToast(getActivity(), getString(R.string.Toast_Verification_code_error));
                }
                break;
            case R.id.ll_birth:
                if (mbShowing == false) {
                    LayoutInflater inflater = (LayoutInflater) getActivity()
                            .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View pickerView = inflater.inflate(R.layout.picker_birthday, null);

                    CustomNumberPicker npPicker = (CustomNumberPicker) pickerView
                            .findViewById(R.id.npPicker_BirthdayFirst);
                    // The first year digit ranges 1 to 2 and the other three 0 to 9, so the
                    // pickers can form years 1000 through 2999.
                    npPicker.setMaxValue(2);
                    npPicker.setMinValue(1);
                    // On first opening the digit is seeded with its default before being shown;
                    // later openings show the stored digit. Both paths register this fragment as
                    // the change listener.
                    if (mBirthdayFirst == -1) {
                        mBirthdayFirst = 1;
                        npPicker.setValue(mBirthdayFirst);
                        npPicker.setOnValueChangedListener(FragRegister.this);
                    } else {
                        npPicker.setValue(mBirthdayFirst);
                        npPicker.setOnValueChangedListener(FragRegister.this);
                    }

                    npPicker = (CustomNumberPicker) pickerView.findViewById(R.id.npPicker_BirthdaySecond);
                    npPicker.setMaxValue(9);
                    npPicker.setMinValue(0);
                    if (mBirthdaySecond == -1) {
                        mBirthdaySecond = 9;
                        npPicker.setValue(mBirthdaySecond);
                        npPicker.setOnValueChangedListener(FragRegister.this);
                    } else {
                        npPicker.setValue(mBirthdaySecond);
                        npPicker.setOnValueChangedListener(FragRegister.this);
                    }

                    npPicker = (CustomNumberPicker) pickerView.findViewById(R.id.npPicker_BirthdayThird);
                    npPicker.setMaxValue(9);
                    npPicker.setMinValue(0);
                    if (mBirthdayThird == -1) {
                        mBirthdayThird = 0;
                        npPicker.setValue(mBirthdayThird);
                        npPicker.setOnValueChangedListener(FragRegister.this);
                    } else {
                        npPicker.setValue(mBirthdayThird);
                        npPicker.setOnValueChangedListener(FragRegister.this);
                    }

                    npPicker = (CustomNumberPicker) pickerView.findViewById(R.id.npPicker_BirthdayFourth);
                    npPicker.setMaxValue(9);
                    npPicker.setMinValue(0);
                    if (mBirthdayFourth == -1) {
                        mBirthdayFourth = 0;
                        npPicker.setValue(mBirthdayFourth);
                        npPicker.setOnValueChangedListener(FragRegister.this);
                    } else {
                        npPicker.setValue(mBirthdayFourth);
                        npPicker.setOnValueChangedListener(FragRegister.this);
                    }

                    TextView title = new TextView(getActivity());
                    title.setHeight((int) getResources().getDimension(R.dimen.height_alert_dialog_title));
                    title.setText(getString(R.string.Field_Set_value));
                    title.setGravity(Gravity.CENTER);
                    title.setTextSize(16);
                    // setCancelable(false) leaves OK as the only way to close the dialog, and OK
                    // is the only place mbShowing is reset.
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
                    mBuilder.setView(pickerView);
                    mBuilder.setCustomTitle(title);
                    mBuilder.setCancelable(false);
                    mBuilder.setPositiveButton(getString(R.string.Field_OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mbShowing = false;

                                    // The digits combine into a year: 1, 9, 8, 5 give 1000 + 900 +
                                    // 80 + 5 = 1985, written as "1985". The seeded defaults give
                                    // "1900".
                                    String value_str = String.format(
                                            "%d",
                                            mBirthdayFirst * 1000 + mBirthdaySecond * 100
                                                    + mBirthdayThird * 10 + mBirthdayFourth);

                                    // The birth label is looked up through the activity rather
                                    // than through the stored tvBirthData.
                                    TextView tv = (TextView) getActivity().findViewById(
                                            R.id.tv_birth_data);
                                    tv.setText(value_str);
                                }
                            });
                    mBuilder.show();
                    // Set right after show(); the only code that clears it is the OK handler.
                    mbShowing = true;
                }
                break;
            case R.id.ll_detail:
                // Hiding uses INVISIBLE, so the section keeps its space. Scrolling is posted so it
                // runs after the visibility change has been laid out.
                if(llDetailSetting.getVisibility() == View.VISIBLE){
                    llDetailSetting.setVisibility(View.INVISIBLE);

                    scrollView.post(new Runnable(){
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, 0);
                        }
                    });
                }else{
                    llDetailSetting.setVisibility(View.VISIBLE);

                    scrollView.post(new Runnable(){
                        @Override
                        public void run() {
                            // Expanding scrolls so the shifting block sits at the top of the
                            // scroll view.
                            scrollView.scrollTo(0, llShiftHeight.getTop());
                        }
                    });
                }
                // isDetail still holds the old state here. If it was expanded the down arrow is
                // shown, if collapsed the up arrow, and then the flag flips.
                if(isDetail){
                    ivDetail.setBackgroundResource(R.drawable.bp_down_arrow_b);
                }else{
                    ivDetail.setBackgroundResource(R.drawable.bp_up_arrow_b);
                }
                isDetail = !isDetail;
                break;
        }
    }

    private void setSrollPadding() {
        // Spacer height is the screen height minus the top panel, the register button and the
        // shifting block; for example, 1920 - 150 - 120 - 900 = 750 pixels.
        int availableHeight = getResources().getDisplayMetrics().heightPixels - topHeight - buttonHeight;
        int paddingHeight = availableHeight - shiftHeight;
        ViewGroup.LayoutParams lp = scrollPadding.getLayoutParams();
        lp.height = paddingHeight;
        scrollPadding.setLayoutParams(lp);
    }

    private void checkRegisterEnable() {
        // All three must hold: the SMS code is exactly CONST_SMS_VERIFY_CODE_LENGTH characters,
        // the password length is within the min and max inclusive, and the email matches the
        // platform's address pattern. The confirmation and phone number are not checked here.
        if ((etSmsCode.length() == Utils.CONST_SMS_VERIFY_CODE_LENGTH)
                && ((etPassword.length() >= Utils.CONST_PASSWORD_LENGTH_MIN) && (etPassword.length() <= Utils.CONST_PASSWORD_LENGTH_MAX))
                && Patterns.EMAIL_ADDRESS.matcher(etEmail.getText().toString()).matches()) {
            btnRegister.setEnabled(true);
            btnRegister.setBackgroundResource(R.drawable.selector_ws_button);
        } else {
            btnRegister.setEnabled(false);
            btnRegister.setBackgroundResource(R.color.ws_button_disable);
        }
    }

    private void updateCountryItem(Utils.CountryItem item) {
        // Each country defines its exact phone length, which drives the watcher, the hint and the
        // input filter.
        final int accountLength = item.phoneLength;

        // Removing the previous watcher keeps only one length check active on the phone field.
        if (accountWatcher != null) {
            etPhone.removeTextChangedListener(accountWatcher);
        }
        accountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables sending only at exactly accountLength characters, so a phoneLength of 0
                // never enables it. With a length of 9, typing the ninth digit enables it and
                // deleting one disables it again.
                boolean lengthOk = (s.toString().length() > 0) & (s.toString().length() == accountLength);
                if (lengthOk) {
                    mHandler.sendEmptyMessage(MSG_ENABLE_SMS_VERIFY);
                } else {
                    mHandler.sendEmptyMessage(MSG_DISABLE_SMS_VERIFY);
                }
            }
        };

        // The placeholder country blocks typing into the phone field. Any other country makes the
        // field editable and shows its length in the hint.
        if (item.isoStr == Utils.ISO_NONE) {
            etPhone.setHint(getString(R.string.Reginfo_Phone_number));
            etPhone.setFocusable(false);
            etPhone.setFocusableInTouchMode(false);
        } else {
            etPhone.setHint(getString(R.string.Reginfo_Password_character, String.format("%d", accountLength)));
            etPhone.setFocusable(true);
            etPhone.setFocusableInTouchMode(true);
        }
        etPhone.addTextChangedListener(accountWatcher);
        // The length filter rejects input beyond accountLength, so the exact length the watcher
        // wants is also the maximum.
        etPhone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(accountLength) });
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Stores each picker's new digit in its field. The OK handler reads these fields, so the
        // pickers' last positions are what it commits.
        switch (picker.getId()) {
            case R.id.npPicker_BirthdayFirst:
                mBirthdayFirst = newVal;
                break;
            case R.id.npPicker_BirthdaySecond:
                mBirthdaySecond = newVal;
                break;
            case R.id.npPicker_BirthdayThird:
                mBirthdayThird = newVal;
                break;
            case R.id.npPicker_BirthdayFourth:
                mBirthdayFourth = newVal;
                break;
        }
    }
}
