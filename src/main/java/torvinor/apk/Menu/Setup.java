/*
 * Drives the blood-pressure device setup screen: it shows whether a device is paired, lets the
 * user clear the pairing or ask for Bluetooth setup, and hosts a change-code panel with old, new
 * and confirm fields. The fragment found under BP01Main.NAME does the device work: entering and
 * leaving setup state, checking the old code, setting a new one and clearing pairing. Results come
 * back as local broadcasts that the WatchDog receiver handles while the fragment is resumed. The
 * mbPasswordCorrectly flag they set gates the Change button, together with the field checks in
 * UpdateBtnChangePasswordStatus.
 */
package torvinor.apk.Menu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sdk.healthkits.BloodPressure.BP01;

import torvinor.apk.BP01Main;
import torvinor.apk.BP01System;
import torvinor.apk.MainActivity;
import torvinor.apk.R;
import torvinor.apk.SystemBusy;
import torvinor.apk.Utils.AndroidBug5497Workaround;

/**
 * Implements the keyboard-visibility listener so it can register itself in onCreateView. The click
 * and focus callbacks are shared by every button and code field wired in InitLayout and are
 * dispatched by view id.
 */
public class Setup extends Fragment
        implements AndroidBug5497Workaround.SoftKeyboardVisibilityChangeListener,
        View.OnClickListener, View.OnFocusChangeListener
{
    /**
     * Fully qualified class name, usable as a fragment tag in the same way SystemBusy.NAME and
     * BP01Main.NAME are used here.
     */
    public static final String NAME = Setup.class.getName();
    private final String LOG_TAG = "[" + Setup.class.getSimpleName() + "]";

    // 設定此Fragment所有廣播消息常數.
    public static final String ACK_MSG_REQUEST_TO_DO = "torvinor.apk.Setup.ACK_MSG_REQUEST_TO_DO";
    /**
     * Key of the boolean extra carried with ACK_PASSWORD_STATUS; WatchDog reads it with false as
     * the fallback.
     */
    public static final String ACK_EXTRA_DATA = "torvinor.apk.Setup.ACK_EXTRA_DATA";
    /**
     * Key of the int extra holding one of the ACK_ codes below; a missing value reads as -1 and
     * matches none of them.
     */
    public static final String ACK_REQUEST_CODE = "torvinor.apk.Setup.ACK_REQUEST_CODE";

    // 設定廣播消息的數值.
    public static final int ACK_CONNECTION_SUCCESS = 0xf001;
    /**
     * Received by WatchDog, this turns the Change button off.
     */
    public static final int ACK_CONNECTION_ERROR = 0xf002;
    /**
     * Carries the old-code verdict in ACK_EXTRA_DATA.
     */
    public static final int ACK_PASSWORD_STATUS = 0xf003;

    /**
     * Set when the old-code field gains focus and cleared at the next focus change of the new or
     * confirm field, so the old code is checked once per visit to the old field.
     */
    private boolean mbCheckPassword = false;
    /**
     * Becomes true on the first pause and is never reset, so onStart runs InitResource and
     * InitLayout only before that first pause.
     */
    private boolean mbPause = false;
    /**
     * Latest old-code verdict from the broadcast; UpdateBtnChangePasswordStatus requires it, and
     * every edit of the old-code text resets it.
     */
    private boolean mbPasswordCorrectly = false;

    /**
     * Old code as read at the moment of the check in onFocusChange.
     */
    private String mPassword = null;
    private String mAlertMessage = "";

    /**
     * Queried in InitLayout through IsSetup() to choose the paired or unpaired look.
     */
    private BP01 mBP01Inst = new BP01();
    /**
     * Registered in onResume and unregistered in onPause, so ACK broadcasts sent while paused are
     * not seen.
     */
    private WatchDog mMsgWatchdog = new WatchDog();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AndroidBug5497Workaround.assistActivity(getActivity());
        AndroidBug5497Workaround.setOnSoftKeyboardVisibilityChangeListener(this);

        return inflater.inflate(R.layout.menu_setup, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        mbPause = true;
        // Must use the same LocalBroadcastManager, from BP01System.GetInstance(), as the
        // registration in onResume.
        LocalBroadcastManager.getInstance(BP01System.GetInstance()).unregisterReceiver(mMsgWatchdog);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the ACK_MSG_REQUEST_TO_DO action is delivered; WatchDog checks it again.
        IntentFilter watchdog_intent_filter = new IntentFilter(ACK_MSG_REQUEST_TO_DO);
        LocalBroadcastManager.getInstance(BP01System.GetInstance()).registerReceiver(
                mMsgWatchdog, watchdog_intent_filter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // On a restart after a pause, the listeners and paired-state layout from the first start
        // are kept rather than rebuilt.
        if (mbPause == false) {
            InitResource();
            InitLayout();
        }
    }

    /**
     * When on, it blocks the function-bar back button and overlays a SystemBusy fragment in
     * flPASESA_Main. When off, it re-enables back and removes the overlay only if one is found by
     * tag, so a second off call changes nothing.
     */
    private void SetBusy(boolean FlagOn) {
        if (FlagOn) {
            getActivity().findViewById(R.id.ibFunctionBar_Back).setClickable(false);
            FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
            tTransaction.add(R.id.flPASESA_Main, new SystemBusy(), SystemBusy.NAME);
            tTransaction.commit();
        } else {
            getActivity().findViewById(R.id.ibFunctionBar_Back).setClickable(true);
            if (getFragmentManager().findFragmentByTag(SystemBusy.NAME) != null) {
                FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
                tTransaction.remove(getFragmentManager().findFragmentByTag(SystemBusy.NAME));
                tTransaction.commit();
            }
        }
    }

    /**
     * BP01Main must already be in the fragment manager under BP01Main.NAME when this runs; the
     * matching menuExitSetupState call is in onDestroyView.
     */
    private void InitResource() {
        ((BP01Main)getFragmentManager().findFragmentByTag(BP01Main.NAME)).menuEnterSetupState();
    }

    /**
     * Wires listeners on views looked up through the activity, so the layout must be attached
     * before onStart. It then picks the paired or unpaired figure and splits the change-code
     * message string.
     */
    private void InitLayout() {
        getActivity().findViewById(R.id.ibChangePassword_Back).setOnClickListener(this);
        getActivity().findViewById(R.id.ibFunctionBar_Back).setOnClickListener(this);
        getActivity().findViewById(R.id.ivSetup_Checked).setOnClickListener(this);
        getActivity().findViewById(R.id.btnSetup_ChangePassword).setOnClickListener(this);
        getActivity().findViewById(R.id.btnToolsBar_Change).setOnClickListener(this);
        getActivity().findViewById(R.id.btnToolsBar_Cancel).setOnClickListener(this);

        // All three code fields share the focus handler for background swaps, and their watchers
        // re-evaluate the Change button after every edit.
        getActivity().findViewById(R.id.etConfirmField_Confirm).setOnFocusChangeListener(this);
        ((EditText)getActivity().findViewById(R.id.etConfirmField_Confirm)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                UpdateBtnChangePasswordStatus();
            }
        });

        getActivity().findViewById(R.id.etOldField_Old).setOnFocusChangeListener(this);
        ((EditText)getActivity().findViewById(R.id.etOldField_Old)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A changed old code needs the device's verdict again.
                mbPasswordCorrectly = false;
                UpdateBtnChangePasswordStatus();
                // Under four characters the Change button is forced off, and an emptied field also
                // hides the verdict label; for example, typing 123 disables Change while an
                // earlier verdict text stays visible.
                if (((EditText)getActivity().findViewById(R.id.etOldField_Old)).getText().length() < 4) {
                    ShowChangeActiveCodeBtnStatus(false);
                    if (((EditText) getActivity().findViewById(R.id.etOldField_Old)).getText().length() == 0)
                        getActivity().findViewById(R.id.tvChangePassoword_Error).setVisibility(View.INVISIBLE);
                }
            }
        });

        getActivity().findViewById(R.id.etNewField_New).setOnFocusChangeListener(this);
        ((EditText)getActivity().findViewById(R.id.etNewField_New)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                UpdateBtnChangePasswordStatus();
            }
        });

        ImageView ivSetupFigure = (ImageView)getActivity().findViewById(R.id.ivSetup_Figure);
        ivSetupFigure.setOnClickListener(this);

        // Paired shows the checked mark, the full figure and the change-code button; unpaired
        // shows a faded figure and no change-code button.
        if (mBP01Inst.IsSetup()) {
            getActivity().findViewById(R.id.ivSetup_Checked).setSelected(true);
            ivSetupFigure.setImageResource(R.drawable.bp_operation_figure);
            getActivity().findViewById(R.id.btnSetup_ChangePassword).setVisibility(View.VISIBLE);
        } else {
            ivSetupFigure.setImageResource(R.drawable.bp_operation_figure_transparency70);
            getActivity().findViewById(R.id.btnSetup_ChangePassword).setVisibility(View.GONE);
        }

        // The string resource must hold at least two newline-separated lines: the first fills the
        // message and the second the attention text.
        String[] str_token = getString(R.string.Setup_device_change_code_message).split("\n");
        ((TextView) getActivity().findViewById(R.id.tvChangePassword_Message)).setText(str_token[0]);
        ((TextView) getActivity().findViewById(R.id.tvChangePassword_MessageAttention)).setText(str_token[1]);
    }

    @Override
    public void onClick(View v) {
        // Both back buttons go through UpdateLayoutWhenBackkeyPressed, which closes the change
        // panel first if it is open.
        switch (v.getId()) {
            case R.id.ibChangePassword_Back:
            case R.id.ibFunctionBar_Back:
                UpdateLayoutWhenBackkeyPressed();
                break;
            // Cancel only swaps panels; the typed codes remain until ShowChangePassword clears
            // them.
            case R.id.btnToolsBar_Cancel:
                ShowRelease();
                break;
            // The figure and the checkmark act alike; the checkmark's selected state stands for
            // the paired state.
            case R.id.ivSetup_Figure:
            case R.id.ivSetup_Checked:
                if (getActivity().findViewById(R.id.ivSetup_Checked).isSelected()) {
                    // Paired: ask before clearing the pairing; No only dismisses the dialog.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.Setup_device_Clear_bluetooth))
                            .setNegativeButton(getString(R.string.Btn_select_No), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only for dialog disappear.
                                }
                            })
                            .setPositiveButton(getString(R.string.Field_OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clears pairing only if BP01Main is present, but resets the
                                    // layout to the unpaired look either way.
                                    if(getFragmentManager().findFragmentByTag(BP01Main.NAME) != null)
                                        ((BP01Main)getFragmentManager().findFragmentByTag(BP01Main.NAME)).menuClearBLEParing();
                                    getActivity().findViewById(R.id.ivSetup_Checked).setSelected(false);
                                    ((ImageView)getActivity().findViewById(R.id.ivSetup_Figure)).setImageResource(R.drawable.bp_operation_figure_transparency70);
                                    getActivity().findViewById(R.id.btnSetup_ChangePassword).setVisibility(View.GONE);
                                }
                            }).show();
                } else {
                    // Unpaired: leaves this screen and sends a local broadcast with
                    // MainActivity.CODE_RUN_BLE_SETUP so that whatever receives the request action
                    // can run Bluetooth setup.
                    getFragmentManager().popBackStack();
                    Intent requestIntent = new Intent("torvinor.apk.interaction.request");
                    requestIntent.putExtra("torvinor.apk.interaction.request.code", MainActivity.CODE_RUN_BLE_SETUP);

                    LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
                }
                break;
            case R.id.btnSetup_ChangePassword:
                ShowChangePassword();
                break;
            case R.id.btnToolsBar_Change:
                // Reads both codes and asks BP01Main to apply them; a false return swaps the
                // success message for the failure one.
                String old_password = ((EditText)getActivity().findViewById(R.id.etOldField_Old)).getText().toString();
                String new_password = ((EditText)getActivity().findViewById(R.id.etNewField_New)).getText().toString();
                String message = getString(R.string.Setup_device_change_code_message_desc_success);

                if(((BP01Main)getFragmentManager().findFragmentByTag(BP01Main.NAME)).menuSetNewPassword(old_password, new_password) == false) {
                    message = getString(R.string.Setup_device_change_code_message_desc_fail);
                }

                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

                // The dialog is built on the activity and shown before this fragment is popped;
                // its OK button only dismisses it.
                new AlertDialog.Builder(getActivity())
                        .setCustomTitle(null)                                   // 自定標題為空.
                        .setMessage(message)                                    // 訊息標題內容--------.
                        .setPositiveButton(getString(R.string.Field_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {}
                        })   // "OK"按鈕
                        .show();                                                // 產生他的Dialog物件AlertDialog.
                // Leaves the setup screen right after showing the result, whether it succeeded or
                // failed.
                getFragmentManager().popBackStack();
                break;
            default:
                // Unknown ids are only logged.
                Log.d(LOG_TAG, "un-Implement");
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the setup state started in InitResource; this is skipped if BP01Main is no longer
        // found.
        if(getFragmentManager().findFragmentByTag(BP01Main.NAME) != null)
             ((BP01Main)getFragmentManager().findFragmentByTag(BP01Main.NAME)).menuExitSetupState();
    }

    @Override
    public void onSoftKeyboardShow() {

    }

    @Override
    public void onSoftKeyboardHide() {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Each code field swaps to the hover background on focus and back on blur. Above Lollipop
        // the theme-aware getDrawable is used; API 21 itself and older take the single-argument
        // form.
        if (v.getId() == R.id.etOldField_Old) {
            if (hasFocus) {
                if((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)) {
                    getActivity().findViewById(R.id.etOldField_Old).setBackground(
                            getActivity().getResources().getDrawable(R.drawable.bp_password_hover, getActivity().getTheme()));
                } else {
                    getActivity().findViewById(R.id.etOldField_Old).setBackground(
                            getActivity().getResources().getDrawable(R.drawable.bp_password_hover));
                }
            } else {
                if((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)) {
                    getActivity().findViewById(R.id.etOldField_Old).setBackground(
                            getActivity().getResources().getDrawable(R.drawable.bp_password, getActivity().getTheme()));
                } else {
                    getActivity().findViewById(R.id.etOldField_Old).setBackground(
                            getActivity().getResources().getDrawable(R.drawable.bp_password));
                }
            }
        }
        else if (v.getId() == R.id.etNewField_New) {
            if (hasFocus) {
                if((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)) {
                    getActivity().findViewById(R.id.etNewField_New).setBackground(
                            getActivity().getResources().getDrawable(R.drawable.bp_password_hover, getActivity().getTheme()));
                } else {
                    getActivity().findViewById(R.id.etNewField_New).setBackground(
                            getActivity().getResources().getDrawable(R.drawable.bp_password_hover));
                }
            } else {
                if((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)) {
                    getActivity().findViewById(R.id.etNewField_New).setBackground(
                            getActivity().getResources().getDrawable(R.drawable.bp_password, getActivity().getTheme()));
                } else {
                    getActivity().findViewById(R.id.etNewField_New).setBackground(
                            getActivity().getResources().getDrawable(R.drawable.bp_password));
                }
            }
        }
        else if (v.getId() == R.id.etConfirmField_Confirm) {
            if (hasFocus) {
                if((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)) {
                    getActivity().findViewById(R.id.etConfirmField_Confirm).setBackground(
                            getActivity().getResources().getDrawable(R.drawable.bp_password_hover, getActivity().getTheme()));
                } else {
                    getActivity().findViewById(R.id.etConfirmField_Confirm).setBackground(
                            getActivity().getResources().getDrawable(R.drawable.bp_password_hover));
                }
            } else {
                if((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)) {
                    getActivity().findViewById(R.id.etConfirmField_Confirm).setBackground(
                            getActivity().getResources().getDrawable(R.drawable.bp_password, getActivity().getTheme()));
                } else {
                    getActivity().findViewById(R.id.etConfirmField_Confirm).setBackground(
                            getActivity().getResources().getDrawable(R.drawable.bp_password));
                }
            }
        }

        // Focus on the old field arms the check. The next focus change on the new or confirm field
        // disarms it and, if the old code has exactly four characters, sends it to
        // menuGetPasswordStatus. The verdict reaches ShowPasswordStatus through WatchDog's
        // ACK_PASSWORD_STATUS case. For example, old 1234 then tapping new sends one check; old 12
        // sends nothing and leaves the label as is.
        if ((v.getId() == R.id.etOldField_Old) && hasFocus) {
            mbCheckPassword = true;
        } else if ((v.getId() == R.id.etNewField_New) || (v.getId() == R.id.etConfirmField_Confirm)) {
            if (mbCheckPassword) {
                mbCheckPassword = false;
                mPassword = ((EditText)getActivity().findViewById(R.id.etOldField_Old)).getText().toString();
                if (!mPassword.isEmpty()) {
                    if (mPassword.length() == 4) {
                        if(((BP01Main)getFragmentManager().findFragmentByTag(BP01Main.NAME)).menuGetPasswordStatus(mPassword) == false) {
                            // The result is not acted on here.
                        }
                    }
                } else {
                    // An empty old code hides the verdict label instead of being checked.
                    getActivity().findViewById(R.id.tvChangePassoword_Error).setVisibility(View.INVISIBLE);
                }
            }
            // Runs on any focus change of the new or confirm field, armed or not.
            UpdateBtnChangePasswordStatus();
        }
    }

    /**
     * Opens the change panel with empty fields. Clearing the old field fires its watcher, which
     * resets mbPasswordCorrectly and disables Change, before this method disables Change again.
     */
    public void ShowChangePassword() {
        ((EditText)getActivity().findViewById(R.id.etOldField_Old)).setText("");
        ((EditText)getActivity().findViewById(R.id.etNewField_New)).setText("");
        ((EditText)getActivity().findViewById(R.id.etConfirmField_Confirm)).setText("");
        ((EditText)getActivity().findViewById(R.id.etOldField_Old)).setText("");
        getActivity().findViewById(R.id.tvChangePassoword_Error).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.rlSetup_ChangePassword).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.Setup_Release).setVisibility(View.GONE);
        ShowChangeActiveCodeBtnStatus(false);
    }

    /**
     * Enabled uses a fully transparent background (alpha 00) and disabled uses opaque light grey,
     * so the enabled look comes from whatever lies behind the button.
     */
    private void ShowChangeActiveCodeBtnStatus(boolean bCorrectly) {
        if (bCorrectly) {
            getActivity().findViewById(R.id.btnToolsBar_Change).setEnabled(true);
            getActivity().findViewById(R.id.btnToolsBar_Change).setBackgroundColor(Color.parseColor("#00F2F2F2"));
        } else {
            getActivity().findViewById(R.id.btnToolsBar_Change).setEnabled(false);
            getActivity().findViewById(R.id.btnToolsBar_Change).setBackgroundColor(Color.parseColor("#F2F2F2"));
        }
    }

    /**
     * Always shows the label and stores the verdict that UpdateBtnChangePasswordStatus requires:
     * green text for a correct code, red for a wrong one.
     */
    private void ShowPasswordStatus(boolean bCorrectly) {
        getActivity().findViewById(R.id.tvChangePassoword_Error).setVisibility(View.VISIBLE);
        mbPasswordCorrectly = bCorrectly;
        if (bCorrectly) {
            ((TextView)getActivity().findViewById(R.id.tvChangePassoword_Error))
                    .setText(getString(R.string.Setup_device_change_code_message_Old_Password_OK));
            ((TextView)getActivity().findViewById(R.id.tvChangePassoword_Error)).setTextColor(Color.GREEN);
        } else {
            ((TextView)getActivity().findViewById(R.id.tvChangePassoword_Error))
                    .setText(getString(R.string.Setup_device_change_code_message_Old_Password_Error));
            ((TextView)getActivity().findViewById(R.id.tvChangePassoword_Error)).setTextColor(Color.RED);
        }
    }

    /**
     * Returns to the main setup panel, the inverse of ShowChangePassword.
     */
    private void ShowRelease() {
        getActivity().findViewById(R.id.rlSetup_ChangePassword).setVisibility(View.GONE);
        getActivity().findViewById(R.id.Setup_Release).setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing while new or confirm is empty, leaving the button as it was. Otherwise it
     * enables Change only when the old code was verified, old and new both have four characters
     * and confirm equals new. For example, verified 1234 with new 5678 and confirm 5678 enables
     * it; confirm 5679 or new 567 disables it.
     */
    private void UpdateBtnChangePasswordStatus() {
        String old_password = ((EditText)getActivity().findViewById(R.id.etOldField_Old)).getText().toString();
        String new_password = ((EditText)getActivity().findViewById(R.id.etNewField_New)).getText().toString();
        String confirm_password = ((EditText)getActivity().findViewById(R.id.etConfirmField_Confirm)).getText().toString();

        if (new_password != null &&
                confirm_password != null &&
                !new_password.isEmpty() &&
                !confirm_password.isEmpty()) {
            if (mbPasswordCorrectly
                    && (new_password.length() == 4)
                    && new_password.equals(confirm_password)
                    && (old_password.length() == 4)) {
                ShowChangeActiveCodeBtnStatus(true);
            } else {
                ShowChangeActiveCodeBtnStatus(false);
            }
        }
    }

    /**
     * Returns true when the change panel was visible and has been closed back to the main panel,
     * and false when the fragment was popped instead. isShown also needs every ancestor visible,
     * and a missing panel counts as not shown.
     */
    public boolean UpdateLayoutWhenBackkeyPressed() {
        boolean result_flag = false;
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

        if(getActivity().findViewById(R.id.rlSetup_ChangePassword) != null)
            result_flag = getActivity().findViewById(R.id.rlSetup_ChangePassword).isShown();

        if (result_flag) {
            ShowRelease();
        } else {
            getFragmentManager().popBackStack();
        }

        return result_flag;
    }

    /**
     * Turns broadcast codes into button and label state: connection success enables Change without
     * rechecking the fields, connection error disables it, and password status shows the verdict.
     * Other codes and other actions are ignored.
     */
    private class WatchDog extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACK_MSG_REQUEST_TO_DO.equals(intent.getAction())) {
                int request_code = intent.getIntExtra(ACK_REQUEST_CODE, -1);

                if (request_code == ACK_CONNECTION_SUCCESS) {
                    ShowChangeActiveCodeBtnStatus(true);
                } else if (request_code == ACK_CONNECTION_ERROR) {
                    ShowChangeActiveCodeBtnStatus(false);
                } else if (request_code == ACK_PASSWORD_STATUS) {
                    ShowPasswordStatus(intent.getBooleanExtra(ACK_EXTRA_DATA, false));
                }
            }
        }
    }
}
