/*
 * Password reset form: country spinner, phone number, SMS code, new password and confirmation. The
 * send-code button starts a countdown in a PauseHandler and asks the hosting WSActivity to check
 * that the account exists and send an SMS. The reset button validates the code and the matching
 * passwords, then calls WSActivity.requestResetPassword with an account string of the form
 * isoCode-phone. TextWatchers keep both buttons enabled or disabled as the user types. Three
 * one-shot layout listeners measure views so setSrollPadding can size the space below the form.
 * onPause stops the countdown and pauses the handler; onResume resumes it.
 */
package torvinor.apk.Menu.WebService;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import torvinor.apk.Menu.WebService.Utils.CountryItem;
import torvinor.apk.R;

public class FragForgetPassword extends Fragment implements IFragFlow, View.OnClickListener, View.OnFocusChangeListener {


    private final static String TAG = FragForgetPassword.class.getSimpleName();

    private boolean isConfigurationChanged = false;
    /**
     * Heights in pixels, filled in by the layout listeners. Each stays 0 until its view has been
     * measured.
     */
    private int topHeight = 0, shiftHeight = 0, buttonHeight = 0;

    private ScrollView scrollView;
    private View scrollPadding;

    private RelativeLayout rlBack, rlTop;
    private LinearLayout llShiftHeight, llSmsCode;

    private Spinner spinCountry;
    private TextView tvPhone,tvSmsCode,tvPassword,tvConfirmPassword;
    private EditText etPhone, etSmsCode, etPassword, etConfirmPassword;
    private Button btnSendVerifyCode, btnResetPwd;
    private CountryAdapter countryAdapter;
    /**
     * The phone length required for the selected country, set by updateCountryItem and read by
     * checkSendSmsEnable.
     */
    int  accountLength;
    private TextWatcher accountWatcher;

    /**
     * Message codes for mHandler: enable the send-code button, disable it, or run one countdown
     * step, whose arg1 is the remaining count.
     */
    private static final int MSG_ENABLE_SMS_VERIFY = 1;
    private static final int MSG_DISABLE_SMS_VERIFY = 2;
    private static final int MSG_COUNTDOWN_SMS_VERIFY = 3;
    private PauseHandler mHandler = new PauseHandler() {
        @Override
        protected void processMessage(Activity activity, Message msg) {
            switch (msg.what) {
                case MSG_ENABLE_SMS_VERIFY:
                    // Removing any pending countdown step lets an explicit enable or disable
                    // override a running countdown.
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
                    int countdown = msg.arg1;
                    btnSendVerifyCode.setEnabled(false);
                    btnSendVerifyCode.setTextColor(getResources().getColor(R.color.ws_button_text_disable));
                    // If arg1 minus one is still positive, another countdown step is queued a
                    // minute later. Otherwise the button text changes to the resend label and an
                    // enable message follows, which also clears any pending countdown steps.
                    if (countdown-1 > 0)
                        sendMessageDelayed(Message.obtain(mHandler, MSG_COUNTDOWN_SMS_VERIFY, 0, 0), 60000);
                    else{
                        btnSendVerifyCode.setText(R.string.Reginfo_Resend_verification_code);
                        sendEmptyMessage(MSG_ENABLE_SMS_VERIFY);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public static FragForgetPassword newInstance(){
        return new FragForgetPassword();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frag_forget_password, container, false);

        scrollView = (ScrollView)v.findViewById(R.id.scroll_view);
        scrollPadding = v.findViewById(R.id.scroll_padding);

        rlBack = (RelativeLayout)v.findViewById(R.id.rl_top_left);
        rlTop = (RelativeLayout)v.findViewById(R.id.rl_toppanel);
        llShiftHeight = (LinearLayout) v.findViewById(R.id.ll_shift_height);
        llSmsCode = (LinearLayout)v.findViewById(R.id.ll_smscode);
        spinCountry = (Spinner)v.findViewById(R.id.spin_country);
        tvPhone = (TextView)v.findViewById(R.id.tv_phone);
        tvSmsCode = (TextView)v.findViewById(R.id.tv_smscode);
        tvPassword = (TextView)v.findViewById(R.id.tv_password);
        tvConfirmPassword = (TextView)v.findViewById(R.id.tv_confirm_password);
        etPhone = (EditText)v.findViewById(R.id.et_phone);
        etSmsCode = (EditText)v.findViewById(R.id.et_smscode);
        etPassword = (EditText)v.findViewById(R.id.et_password);
        etConfirmPassword = (EditText)v.findViewById(R.id.et_confirm_password);
        btnSendVerifyCode = (Button)v.findViewById(R.id.btn_send_verify_code);
        btnResetPwd = (Button)v.findViewById(R.id.btn_reset_pwd);


        rlBack.setOnClickListener(this);

        llSmsCode.setOnClickListener(this);
        etSmsCode.setOnFocusChangeListener(this);
        btnSendVerifyCode.setOnClickListener(this);



        btnResetPwd.setOnClickListener(this);

        // One watcher is shared by the code and both password fields, so any edit re-evaluates the
        // reset button.
        TextWatcher checkResettable = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkResetEnable();
            }
        };

        etSmsCode.addTextChangedListener(checkResettable);
        // The hint gets the allowed password-length range as its format argument.
        etPassword.setHint(getString(R.string.Reginfo_Password_character, "4-8"));
        etPassword.addTextChangedListener(checkResettable);
        etConfirmPassword.addTextChangedListener(checkResettable);

        // Returning false lets the normal click still reach onClick. Only the text colour changes
        // while the button is pressed.
        btnSendVerifyCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    btnSendVerifyCode.setTextColor(getResources().getColor(R.color.white));
                }else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    btnSendVerifyCode.setTextColor(getResources().getColor(R.color.ws_button_text));
                }

                return false;
            }
        });

        // Waits until the top panel has a real height, then removes itself so it runs once. The
        // other two listeners do the same. The padding is recalculated as each height arrives, so
        // it is complete only after all three have run.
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
                if (availableHeight > 0 ) {
                    llShiftHeight.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    shiftHeight = availableHeight;
                    setSrollPadding();
                }
            }
        });

        btnResetPwd.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int availableHeight = btnResetPwd.getHeight();
                if (availableHeight > 0) {
                    btnResetPwd.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    buttonHeight = availableHeight;
                    setSrollPadding();
                }
            }
        });


        // The span covers only index 0 to 1, so just the leading asterisk is red. The same pattern
        // marks all four required labels.
        Spannable phoneLabel = new SpannableString("*" + getString(R.string.Reginfo_Phone_number));
        phoneLabel.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPhone.setText(phoneLabel);

        Spannable smsCodeLabel = new SpannableString("*" + getString(R.string.Reginfo_Enter_the_code));
        smsCodeLabel.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvSmsCode.setText(smsCodeLabel);

        Spannable passwordLabel = new SpannableString("*" + getString(R.string.Reginfo_New_password));
        passwordLabel.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPassword.setText(passwordLabel);

        Spannable confirmPasswordLabel = new SpannableString("*" + getString(R.string.Reginfo_Confrim_password));
        confirmPasswordLabel.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvConfirmPassword.setText(confirmPasswordLabel);




        countryAdapter = new CountryAdapter(getActivity(), Utils.getSupportCountryCodeList());
        spinCountry.setAdapter(countryAdapter);
        spinCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The item is looked up by position in the same list that backs the adapter.
                Utils.CountryItem item = Utils.getSupportCountryCodeList().get(position);
                updateCountryItem(item);
                // Clearing the field after updateCountryItem fires the new watcher.
                // checkSendSmsEnable then sees an empty number and disables the send-code button.
                etPhone.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Sets the reset button's starting state before the user types.
        checkResetEnable();

        etPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For the no-country item, the phone field is not focusable (see
                // updateCountryItem). A tap on it opens the country picker instead.
                CountryItem item = (CountryItem) (spinCountry.getSelectedItem());
                if (item.isoStr.equals(Utils.ISO_NONE))
                    spinCountry.performClick();
            }
        });


        return v;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        isConfigurationChanged = true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Same deferred rebuild as other screens: detach and attach recreate the view once after a
        // configuration change.
        if (isConfigurationChanged){
            isConfigurationChanged = false;
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
        mHandler.resume(getActivity());
    }

    @Override
    public void onPause() {
        // Stops the countdown and sets the button from the phone length alone before the handler
        // is paused, so the countdown does not continue on return.
        mHandler.removeMessages(MSG_COUNTDOWN_SMS_VERIFY);
        checkSendSmsEnable();
        mHandler.pause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Called through IFragFlow. Back simply pops this fragment off the back stack.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // hasFocus is not checked, so this scrolls both when the SMS code field gains focus and
        // when it loses it.
        switch (v.getId()){

            case R.id.et_smscode:
                // Posting delays the scroll until after the current event is handled.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, llShiftHeight.getTop());
                    }
                });

                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.rl_top_left:
                getFragmentManager().popBackStack();
                break;
            case R.id.btn_reset_pwd:

                // Checks are done in order: code, then matching passwords, then connectivity. The
                // first failure shows its toast and stops.
                if (!Utils.isVerified(etSmsCode.getText().toString())){
                    WSActivity.showToast(getActivity(), getString(R.string.Toast_Verification_code_error));
                    break;
                }

                if (!etPassword.getText().toString().equals(etConfirmPassword.getText().toString())){
                    WSActivity.showToast(getActivity(), getString(R.string.Data_Verify_Message_password_error));
                    break;
                }

                if (Utils.isConnected(getActivity())){
                    CountryItem item = (CountryItem) (spinCountry.getSelectedItem());
                    // For example, isoCode 44 and phone 7000000000 give the account 44-7000000000.
                    String account = String.valueOf(item.isoCode) + "-" + etPhone.getText().toString();
                    ((WSActivity) getActivity()).requestResetPassword(account, etSmsCode.getText().toString(), etPassword.getText().toString());

                }else
                    WSActivity.showToast(getActivity(), getString(R.string.Toast_service_internet_err));
                break;
            case R.id.btn_send_verify_code:

                if (Utils.isConnected(getActivity())) {
                    // The first countdown step runs right away with arg1 set to the timer
                    // constant, disabling the button before the network request is sent.
                    mHandler.obtainMessage(MSG_COUNTDOWN_SMS_VERIFY, Utils.CONST_SMS_VERIFY_COUNTDOWN_TIMER, 0).sendToTarget();
                    CountryItem item = (CountryItem) (spinCountry.getSelectedItem());
                    String account = String.valueOf(item.isoCode) + "-" + etPhone.getText().toString();
                    ((WSActivity) getActivity()).requestCheckAccountExist(account, WSAsyncTask.CHECK_ACCOUNT_ACTION.SMS_WHEN_ACCOUNT_EXIST);
                }else
                    WSActivity.showToast(getActivity(), getString(R.string.Toast_service_internet_err));

                break;

            case R.id.ll_smscode:
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, llShiftHeight.getTop());
                    }
                });

                break;
        }
    }

    // Pads the scroll content so the SMS code section can be scrolled up to the top
    private void setSrollPadding(){

        // Padding = screen height − top panel − button − shift section. For example, 1920 − 150 −
        // 120 − 600 leaves 1050 pixels, so the SMS code section can scroll up to the top.
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        int contentHeight = metrics.heightPixels - topHeight - buttonHeight;
        int paddingHeight = contentHeight - shiftHeight;
        ViewGroup.LayoutParams params = scrollPadding.getLayoutParams();
        params.height = paddingHeight;
        scrollPadding.setLayoutParams(params);
    }

    private void checkSendSmsEnable() {
        // The button is enabled only when the number is non-empty and exactly accountLength long.
        // The length filter stops longer input.
        if (etPhone.getText().toString().length() > 0 && etPhone.getText().toString().length() == accountLength)
            mHandler.sendEmptyMessage(MSG_ENABLE_SMS_VERIFY);
        else
            mHandler.sendEmptyMessage(MSG_DISABLE_SMS_VERIFY);
    }

    private void checkResetEnable() {
        // The code must have exactly the required length, and the password length must fall in the
        // inclusive min–max range. The confirmation field is compared only when the button is
        // tapped.
        if (etSmsCode.length() == Utils.CONST_SMS_VERIFY_CODE_LENGTH && etPassword.length() >= Utils.CONST_PASSWORD_LENGTH_MIN && etPassword.length() <= Utils.CONST_PASSWORD_LENGTH_MAX) {
            btnResetPwd.setEnabled(true);
            btnResetPwd.setBackgroundResource(R.drawable.selector_ws_button);
        }
        else {
            btnResetPwd.setEnabled(false);
            btnResetPwd.setBackgroundResource(R.color.ws_button_disable);
        }
    }

    private void updateCountryItem(final CountryItem item) {

        // accountLength is set first because both the hint and the length filter below use it.
        accountLength = item.phoneLength;

        // The previous country's watcher is removed, so only one phone watcher is attached at a
        // time.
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
                checkSendSmsEnable();
            }
        };

        if (item.isoStr == Utils.ISO_NONE) {
            etPhone.setHint(getString(R.string.Reginfo_Phone_number));
            // The no-country item makes the field unfocusable, so typing is impossible until a
            // country is picked.
            etPhone.setFocusable(false);
            etPhone.setFocusableInTouchMode(false);
        } else {
            etPhone.setHint(getString(R.string.Reginfo_Password_character, String.format("%d", accountLength)));
            etPhone.setFocusable(true);
            etPhone.setFocusableInTouchMode(true);
        }

        etPhone.addTextChangedListener(accountWatcher);
        // Typed input is capped at the country's phone length.
        etPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(accountLength)});
    }


}
