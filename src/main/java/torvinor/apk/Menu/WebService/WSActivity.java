/*
 * Hosts the web-service account screens (login, register, password reset, account replacement) and
 * the cloud backup/restore screens inside one full-screen activity. Each request method packs its
 * arguments into ContentValues and starts a WSAsyncTask with a method name and the shared
 * wsListener, and results come back through onWsUiPostExecute, which stores values through Utils
 * and posts follow-up work to pauseHandler. Every fragment switch, toast and dialog goes through
 * pauseHandler, which is paused in onPause and resumed in onResume. A touch-blocking overlay is
 * shown before each request and hidden after each result, and back presses are ignored while it is
 * visible.
 */
package torvinor.apk.Menu.WebService;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import torvinor.apk.Data.DataCenter;
import torvinor.apk.MainActivity;
import torvinor.apk.R;

/**
 * Acts as the UI callback for WSListener and implements the request interfaces that its fragments
 * call to reach the web service.
 */
public class WSActivity extends Activity
    implements WSListener.IWsUiCallback, IWSMethod, IWSRequest
{
    private static final String TAG = WSActivity.class.getSimpleName();

    /**
     * Name prefix for temporary backup files; onDestroy deletes cache-directory files that start
     * with it.
     */
    protected static final String PREFIX_BACKUP_RETORE = "bp01_ws_";
    /**
     * Every dialog is shown under this tag, which lets the uploadfile result find an open
     * DFragRestoreConfirm again.
     */
    public static final String DIALOG_TAG = "dialogTag";
    /**
     * Launch action that opens the login screen; onBackPressed also checks it to decide where back
     * leads.
     */
    public static final String ACTION_LOGIN = "action_ws_login";
    /**
     * Launch action that opens the backup/restore screen.
     */
    public static final String ACTION_BACKUP_RESTORE = "action_ws_backup_restore";

    private ProgressBar progressSpinner;
    /**
     * Full-screen processing overlay; its visibility also serves as the busy flag read by
     * isProcessing.
     */
    private RelativeLayout rlProcessing;

    private DataCenter dataCenter;

    /**
     * Posts a screen message instead of switching fragments directly, so the transaction runs
     * through pauseHandler. A null intent or any other action leaves the screen unchanged.
     */
    private void loadUI(Intent intent)
    {
        if(intent != null)
        {
            Log.i(TAG, "loadUI " + intent.getAction());

            if(ACTION_LOGIN.equals(intent.getAction()))
            {
                Message.obtain(pauseHandler, MSG_SHOW_LOGIN).sendToTarget();
            }
            else if(ACTION_BACKUP_RESTORE.equals(intent.getAction()))
            {
                Message.obtain(pauseHandler, MSG_SHOW_BACKUP).sendToTarget();
            }
        }
    }

    /**
     * Created with this activity as its UI callback and handed to every WSAsyncTask, so all
     * results arrive in onWsUiPostExecute.
     */
    private WSListener wsListener = new WSListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature must run before setContentView, otherwise Android throws, so the
        // title and fullscreen flags are set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_service);

        rlProcessing = (RelativeLayout)findViewById(R.id.rl_processing);
        // Returning true consumes every touch, so nothing under the overlay can be tapped while a
        // request runs.
        rlProcessing.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        progressSpinner = (ProgressBar) findViewById(R.id.pb_spinner);
        // Tints the spinner with an opaque green; SRC_ATOP keeps the drawable's own shape and
        // alpha.
        progressSpinner.getIndeterminateDrawable().setColorFilter(
                0xFF00913A,
                PorterDuff.Mode.SRC_ATOP);

        dataCenter = new DataCenter(this);

        // onCreate handles the launch intent and onNewIntent handles any later one.
        loadUI(getIntent());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Only files whose names start with the backup prefix are removed; other files in the
        // cache directory stay.
        File dir = getCacheDir();
        String[] cache = dir.list();

        for(int i=0; i<cache.length; i++)
        {
            if(cache[i].startsWith(PREFIX_BACKUP_RETORE))
            {
                new File(dir, cache[i]).delete();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent is not called, so getIntent() in onBackPressed still returns the launch
        // intent, not this one.
        loadUI(intent);
    }

    @Override
    public void onBackPressed()
    {
        // Back does nothing while the processing overlay is visible.
        if(!isProcessing())
        {
            // getCurrentFragment yields null while the back stack holds one entry or none, i.e. on
            // the root login or backup screen.
            Fragment curFrag = getCurrentFragment();

            // At the root screen back leaves for MainActivity, clearing the task, for both known
            // actions; with any other action back does nothing here.
            if(curFrag == null)
            {
                if(ACTION_LOGIN.equals(getIntent().getAction()))
                {
                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                }
                else if(ACTION_BACKUP_RESTORE.equals(getIntent().getAction()))
                {
                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                }
            }
            else if(curFrag instanceof IFragFlow)
            {
                ((IFragFlow)curFrag).onBackPressed();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Lets messages posted while paused be handled now that the activity is in the foreground
        // again.
        pauseHandler.resume(this);
    }

    @Override
    protected void onPause()
    {
        // Paused before super.onPause so no fragment transaction or dialog is started once the
        // activity stops being in front.
        pauseHandler.pause();
        super.onPause();
    }

    @Override
    public void onWsUiPreExecute(String method)
    {
        // Every request shows the overlay before it runs, whatever its method name.
        Message.obtain(pauseHandler, MSG_SHOW_PROCESSING).sendToTarget();
    }

    @Override
    public void onWsUiPostExecute(String method, WSListener.RESULT code, Object data)
    {
        // A result that arrives after the activity has begun to close is dropped entirely,
        // including the hide-overlay message.
        if(!isFinishing() && !isDestroyed())
        {
            switch (code)
            {
                case SUCCESS:
                    // The case labels must match the method names passed to WSAsyncTask in the
                    // request methods below.
                    switch (method)
                    {
                        case "requestSmsVerifyCode":
                        case "requestEmailVerifyCode":
                            // The verify code and its expiry are only stored here; the fragments
                            // compare input against them elsewhere.
                            WSListener.VerifyData verify = (WSListener.VerifyData)data;
                            Utils.setVerifyCode(verify.verifyCode);
                            Utils.setVerifyExpire(verify.expireDate);
                            Log.i(TAG, "SMS/EMAIL verify code received");
                            break;

                        case "registerAccount":
                        {
                            // The registered account is remembered so the login screen opened next
                            // is prefilled with it.
                            String account = ((ContentValues)data).getAsString("account");
                            updateLoginAccountString(account);

                            pauseHandler.obtainMessage(MSG_SHOW_LOGIN).sendToTarget();
                            break;
                        }

                        case "resetPassword":
                        {
                            String account = ((ContentValues)data).getAsString("account");
                            updateLoginAccountString(account);

                            // The toast is queued before the login message, so it is handled
                            // first.
                            pauseHandler.obtainMessage(MSG_SHOW_TOAST, getString(R.string.Toast_Reset_password_success)).sendToTarget();
                            pauseHandler.obtainMessage(MSG_SHOW_LOGIN).sendToTarget();
                            break;
                        }

                        case "replaceAccount":
                        {
                            // Reads the key newAccount, the same key requestReplaceAccount puts,
                            // so login is prefilled with the new account.
                            String newAccount = ((ContentValues)data).getAsString("newAccount");
                            updateLoginAccountString(newAccount);

                            pauseHandler.obtainMessage(MSG_SHOW_TOAST, getString(R.string.Toast_Reset_phone_number_success)).sendToTarget();
                            pauseHandler.obtainMessage(MSG_SHOW_LOGIN).sendToTarget();
                            break;
                        }

                        case "updateAccount":
                            // Only this case checks data for null; with null the stored profile
                            // stays unchanged.
                            if(data != null)
                            {
                                WSListener.AccountData accountData = (WSListener.AccountData) data;
                                Utils.setUsername(getApplicationContext(), accountData.name);
                                Utils.setCity(getApplicationContext(), accountData.country);
                                Utils.setNickname(getApplicationContext(), accountData.nickname);
                                Utils.setBirthYear(getApplicationContext(), accountData.birth);
                                Utils.setEmail(getApplicationContext(), accountData.email);
                            }
                            break;
                        case "getUserInfoData":
                            WSListener.AccountData accountData = (WSListener.AccountData) data;
                            Utils.setUsername(getApplicationContext(), accountData.name);
                            Utils.setCity(getApplicationContext(), accountData.country);
                            Utils.setNickname(getApplicationContext(), accountData.nickname);
                            Utils.setBirthYear(getApplicationContext(), accountData.birth);
                            Utils.setEmail(getApplicationContext(), accountData.email);

                            // The last step of the login chain (getTokenID, then getUserInfoData):
                            // profile stored, then MainActivity starts in a cleared task.
                            Intent i = new Intent(this, MainActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            finish();
                            break;

                        case "getTokenID":
                            // The login flag and token are stored before any follow-up call,
                            // because requestGetAccountInfo reads the token back from Utils.
                            WSListener.TokenData tokenData = (WSListener.TokenData)data;
                            Utils.setLogin(getApplicationContext(), true);
                            Utils.setToken(getApplicationContext(), tokenData.token);
                            Utils.setTokenExpire(getApplicationContext(), tokenData.expireDate);

                            // requestLogin always sends isLogin true, so a login continues into
                            // getUserInfoData.
                            if(tokenData.isLogin)
                            {
                                requestGetAccountInfo();
                            }
                            break;

                        case "getBackupFileList":
                            ArrayList<String> filelist ;
                            // A null result is handled as an empty list, so it shows the no-data
                            // dialog instead of failing.
                            if(data == null) filelist = new ArrayList<String>();
                            else filelist = (ArrayList<String>)data;

                            if(filelist.size() == 0)
                            {
                                pauseHandler.obtainMessage(MSG_SHOW_DIALOG, DFragCommon.newInstance(DFragCommon.TYPE.RESTORE_NO_DATA)).sendToTarget();
                                break;
                            }
                            // For a non-empty list the user picks a backup from the list dialog,
                            // which leads on to getBackupFile.
                            pauseHandler.obtainMessage(MSG_SHOW_DIALOG, DFragRestoreList.newInstance((ArrayList<String>)data)).sendToTarget();

                            break;
                        case "getBackupFile":
                            // The result is cast to String and handed to the confirm dialog.
                            pauseHandler.obtainMessage(MSG_SHOW_DIALOG, DFragRestoreConfirm.newInstance((String) data)).sendToTarget();
                            break;
                        case "uploadfile":
                            // skipUiPostExecute is the flag requestPutBackupFile put into the
                            // request. When true the upload came from the restore flow, so
                            // restoreData on the open confirm dialog runs instead of showing
                            // backup success.
                            boolean isSkipUiPostExecute = ((ContentValues)data).getAsBoolean("skipUiPostExecute");
                            if(isSkipUiPostExecute)
                            {
                                DialogFragment dfrag = (DialogFragment) getFragmentManager().findFragmentByTag(DIALOG_TAG);

                                if(dfrag != null && dfrag instanceof DFragRestoreConfirm)
                                {
                                    ((DFragRestoreConfirm)dfrag).restoreData();
                                }
                            }
                            else
                            {
                                pauseHandler.obtainMessage(MSG_SHOW_DIALOG, DFragCommon.newInstance(DFragCommon.TYPE.BACKUP_SUCCESS)).sendToTarget();
                            }
                            break;
                        case "checkAccountExist":
                        {
                            // The action passed to requestCheckAccountExist decides the follow-up;
                            // each case sends a code only when the account state matches.
                            WSListener.AccountExist accountChecker = (WSListener.AccountExist)data;
                            switch (accountChecker.action)
                            {
                                // Registration path: a code is sent only for an account that does
                                // not exist yet.
                                case SMS_WHEN_ACCOUNT_NOT_EXIST:
                                    if (accountChecker.isExist) {
                                        pauseHandler.obtainMessage(MSG_SHOW_TOAST, getString(R.string.Toast_service_account_registered)).sendToTarget();
                                    } else {
                                        requestSmsVerifyCode(accountChecker.account);
                                        pauseHandler.obtainMessage(MSG_SHOW_TOAST, getString(R.string.Toast_reginfo_verification_code_desc)).sendToTarget();
                                    }
                                    break;
                                // Password reset and account replacement path: a code is sent only
                                // to an existing account.
                                case SMS_WHEN_ACCOUNT_EXIST:
                                    if(accountChecker.isExist)
                                    {
                                        requestSmsVerifyCode(accountChecker.account);
                                        pauseHandler.obtainMessage(MSG_SHOW_TOAST, getString(R.string.Toast_reginfo_verification_code_desc)).sendToTarget();
                                    }
                                    else
                                    {
                                        pauseHandler.obtainMessage(MSG_SHOW_TOAST, getString(R.string.Toast_Invalid_account)).sendToTarget();
                                    }
                                    break;
                                // Email path: after the code is sent the send button is disabled
                                // and grayed, and enabled again 60*1000 ms = 60 s later.
                                case EMAIL_WHEN_ACCOUNT_EXIST:
                                    if(accountChecker.isExist)
                                    {
                                        requestEmailVerifyCode(accountChecker.account);
                                        pauseHandler.obtainMessage(MSG_SHOW_TOAST, getString(R.string.Toast_reginfo_verification_code_to_email_desc)).sendToTarget();

                                        ((Button)findViewById(R.id.btn_send_verify_code1)).setTextColor(getResources().getColor(R.color.ws_button_text_disable));
                                        ((Button)findViewById(R.id.btn_send_verify_code1)).setEnabled(false);
                                        new Handler(getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                // The button is gone once the user left its page.
                                                Button button = (Button)findViewById(R.id.btn_send_verify_code1);
                                                if (button != null) {
                                                    button.setTextColor(getResources().getColor(R.color.ws_button_text));
                                                    button.setEnabled(true);
                                                }
                                            }
                                        }, 60*1000);
                                    }
                                    else
                                    {
                                        pauseHandler.obtainMessage(MSG_SHOW_TOAST, getString(R.string.Toast_Invalid_account)).sendToTarget();
                                    }
                                    break;
                            }
                            break;
                        }
                    }
                    break;

                // Only a failed upload gets its own dialog; other failures only hide the overlay.
                case FAIL:
                    switch (method)
                    {
                        case "uploadfile":
                            pauseHandler.obtainMessage(MSG_SHOW_DIALOG, DFragCommon.newInstance(DFragCommon.TYPE.BACKUP_FAIL)).sendToTarget();
                            break;
                    }
                    break;
                case TIMEOUT:
                    // Timeout and service-unavailable results show a toast for any method.
                    pauseHandler.obtainMessage(MSG_SHOW_TOAST, getString(R.string.Toast_service_Connection_timeout)).sendToTarget();
                    break;
                case SERVICE_UNAVALIABLE:
                    pauseHandler.obtainMessage(MSG_SHOW_TOAST, getString(R.string.Toast_service_network_err)).sendToTarget();
                    break;
                case TOKEN_INVALID:
                    // An invalid token opens the sign-in dialog, which clears the login flag and
                    // closes the activity.
                    Message.obtain(pauseHandler, MSG_SHOW_LOGIN_FAIL).sendToTarget();
                    break;
                case ACCOUNT_ERROR:
                    // A toast for a bad account or password, for any method.
                    pauseHandler.obtainMessage(MSG_SHOW_TOAST, getString(R.string.Toast_Invalid_account_or_password)).sendToTarget();
                    break;
                default:
                    break;
            }
            // Posted after any message queued above, so for example the backup dialog is shown
            // before the overlay is hidden.
            Message.obtain(pauseHandler, MSG_HIDE_PROCESSING).sendToTarget();
        }
    }

    /**
     * Cannot be dismissed with back or by tapping outside; OK clears the stored login flag and
     * finishes the activity.
     */
    private void ShowErrorMessage()
    {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.Dialog_Unusual_sign_ins_desc))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Field_OK), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Utils.setLogin(getApplicationContext(), false);
                        finish();
                    }
                })
                .show();
    }

    private static Toast toast = null;
    protected static void showToast(Context context, String msg)
    {
        if (toast != null)
        {
            toast.cancel();
        }
        toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Codes 1 and 2 toggle the overlay, codes from 100 switch screens or show messages;
     * MSG_SHOW_TOAST and MSG_SHOW_DIALOG carry their content in msg.obj.
     */
    public final static int MSG_SHOW_PROCESSING = 1;
    public final static int MSG_HIDE_PROCESSING = 2;
    public final static int MSG_SHOW_LOGIN = 100;
    public final static int MSG_SHOW_BACKUP = 101;
    public final static int MSG_SHOW_REGISTER = 102;
    public final static int MSG_SHOW_FORGOT_PASSWORD = 103;
    public final static int MSG_SHOW_REPLACE_ACCOUNT = 104;
    public final static int MSG_SHOW_LOGIN_FAIL = 105;
    public final static int MSG_SHOW_TOAST = 106;
    public final static int MSG_SHOW_DIALOG = 107;
    /**
     * Each case calls this activity's own methods; the activity argument of processMessage is not
     * used.
     */
    private PauseHandler pauseHandler = new PauseHandler()
    {
        @Override
        protected void processMessage(Activity activity, Message msg)
        {
            switch(msg.what)
            {
                case MSG_SHOW_PROCESSING:
                    showProcessing();
                    break;
                case MSG_HIDE_PROCESSING:
                    hideProcessing();
                    break;
                case MSG_SHOW_LOGIN:
                    showLogin();
                    break;
                case MSG_SHOW_BACKUP:
                    showBackupRestore();
                    break;
                case MSG_SHOW_REGISTER:
                    // Registration opens only after the user has agreed to the terms, otherwise
                    // the terms screen opens first.
                    if(Utils.isUserAgree(getBaseContext()))
                    {
                        showRegister();
                    }
                    else
                    {
                        showTOS();
                    }
                    break;
                case MSG_SHOW_FORGOT_PASSWORD:
                    showForgotPassword();
                    break;
                case MSG_SHOW_REPLACE_ACCOUNT:
                    showReplaceAccount();
                    break;
                case MSG_SHOW_LOGIN_FAIL:
                    ShowErrorMessage();
                    break;
                case MSG_SHOW_TOAST:
                    // The message must carry a non-null obj, whose toString() becomes the toast
                    // text.
                    showToast(getApplicationContext(),  msg.obj.toString());
                    break;
                case MSG_SHOW_DIALOG:
                    // Any obj that is not a DialogFragment is ignored.
                    if(msg.obj instanceof DialogFragment)
                    {
                        ((DialogFragment)msg.obj).show(getFragmentManager(), DIALOG_TAG);
                    }
                    break;
            }
        }
    };

    /**
     * Lets subclasses post the same messages so their work is deferred while paused.
     */
    protected PauseHandler getPauseHandler()
    {
        return pauseHandler;
    }

    protected DataCenter getDataCenter()
    {
        return dataCenter;
    }

    //===================== UI logic ===================

    private boolean isUpdateLoginAccount = false;
    /**
     * Stays valid for exactly one showLogin call after updateLoginAccountString; without that call
     * showLogin resets it to empty.
     */
    private String loginAccountStr;
    protected void updateLoginAccountString(String account)
    {
        // Sets the one-shot flag that showLogin clears, so only the next login screen is
        // prefilled.
        isUpdateLoginAccount = true;
        loginAccountStr = account;
    }

    private void changeFragment(Fragment frag)
    {
        // The class name serves as both the fragment tag and the back-stack entry name, which
        // getCurrentFragment relies on to find the top fragment.
        getFragmentManager().beginTransaction().replace(R.id.fl_ws_main, frag, frag.getClass().getName()).addToBackStack(frag.getClass().getName()).commit();
    }

    private Fragment getCurrentFragment()
    {
        String fragName = null;

        // For example, with the stack [FragLogin, FragRegister] the count is 2 and the entry at
        // index 1 names FragRegister, which is returned. With one entry or none, fragName stays
        // null and is passed as the tag.
        if(getFragmentManager().getBackStackEntryCount() > 1)
        {
            fragName = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount()-1).getName();
        }

        return getFragmentManager().findFragmentByTag(fragName);
    }

    private void showProcessing()
    {
        rlProcessing.setVisibility(View.VISIBLE);
    }

    private void hideProcessing()
    {
        rlProcessing.setVisibility(View.GONE);
    }

    private boolean isProcessing()
    {
        // The overlay's visibility is the only busy state, so it counts as busy from the show
        // message until the hide message.
        return rlProcessing.getVisibility() == View.VISIBLE;
    }

    private void showLogin()
    {
        // Pops every entry so the login fragment becomes the only one on the stack and back from
        // it counts as the root screen.
        if(getFragmentManager().getBackStackEntryCount() > 0)
        {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Uses the account saved by updateLoginAccountString once, then clears the flag; otherwise
        // the login field starts empty.
        if(isUpdateLoginAccount)
        {
            isUpdateLoginAccount = false;
        }
        else
        {
            loginAccountStr = "";
        }

        changeFragment(FragLogin.newInstance(loginAccountStr));
    }

    private void showBackupRestore()
    {
        // Like showLogin, clears the whole stack so the backup screen is the root.
        if(getFragmentManager().getBackStackEntryCount() > 0)
        {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        changeFragment(FragBackup.getInstance());
    }

    /**
     * Pushed on top of the current screen without clearing the stack, so back returns to it.
     */
    private void showRegister()
    {
        changeFragment(FragRegister.newInstance());
    }

    /**
     * Shown instead of the register screen until Utils reports that the user has agreed.
     */
    private void showTOS()
    {
        changeFragment(FragTOS.newInstance());
    }

    private void showForgotPassword()
    {
        changeFragment(FragForgetPassword.newInstance());
    }

    private void showReplaceAccount()
    {
        changeFragment(FragReplaceAccount.newInstance());
    }

    //web service logic

    @Override
    public void requestSmsVerifyCode(String account)
    {
        // All request methods follow one pattern: fill ContentValues, then start a WSAsyncTask
        // named after the method that onWsUiPostExecute switches on.
        ContentValues cv = new ContentValues();
        cv.put("account", account);

        WSAsyncTask task = new WSAsyncTask(this, wsListener, "requestSmsVerifyCode", cv);
        task.execute();
    }

    @Override
    public void requestEmailVerifyCode(String account)
    {
        ContentValues cv = new ContentValues();
        cv.put("account", account);

        WSAsyncTask task = new WSAsyncTask(this, wsListener, "requestEmailVerifyCode", cv);
        task.execute();
    }

    @Override
    public void requestRegisterAccount(String account, String verifyCode, String password, String email, String name, String nickname, String birthYear, String city)
    {
        ContentValues cv = new ContentValues();
        cv.put("account", account);
        cv.put("verifyCode", verifyCode);
        cv.put("pwd", password);
        cv.put("email", email);
        cv.put("userName", name);
        cv.put("userNickname", nickname);
        cv.put("birthYear", birthYear);
        cv.put("city", city);

        WSAsyncTask task = new WSAsyncTask(this, wsListener, "registerAccount", cv);
        task.execute();
    }

    @Override
    public void requestCheckAccountExist(String account, WSAsyncTask.CHECK_ACCOUNT_ACTION action)
    {
        ContentValues cv = new ContentValues();
        // The account goes under the key phone, and the action as its ordinal, so reordering
        // CHECK_ACCOUNT_ACTION changes the number sent.
        cv.put("phone", account);
        cv.put("actAfterAccountCheck", action.ordinal());

        WSAsyncTask task = new WSAsyncTask(this, wsListener, "checkAccountExist", cv);
        task.execute();
    }

    @Override
    public void requestGetAccountInfo()
    {
        ContentValues cv = new ContentValues();
        // Account and token come from Utils, so this needs a token stored earlier by the
        // getTokenID result.
        cv.put("account", Utils.getAccount(this));
        cv.put("TokenID", Utils.getToken(this));

        WSAsyncTask task = new WSAsyncTask(this, wsListener, "getUserInfoData", cv);
        task.execute();
    }

    @Override
    public void requestUpdateAccount(String email, String name, String nickname, String birthYear, String city)
    {
        ContentValues cv = new ContentValues();
        // Updates the profile of the stored account; the result case updateAccount stores the
        // returned fields.
        cv.put("account", Utils.getAccount(this));
        cv.put("TokenID", Utils.getToken(this));
        cv.put("email", email);
        cv.put("userName", name);
        cv.put("userNickname", nickname);
        cv.put("birthYear", birthYear);
        cv.put("city", city);

        WSAsyncTask task = new WSAsyncTask(this, wsListener, "updateAccount", cv);
        task.execute();
    }

    @Override
    public void requestResetPassword(String account, String verifyCode, String password)
    {
        ContentValues cv = new ContentValues();
        // Uses the account passed in rather than the stored one, and its result prefills the login
        // screen with it.
        cv.put("account", account);
        cv.put("verifyCode", verifyCode);
        cv.put("pwd", password);

        WSAsyncTask task = new WSAsyncTask(this, wsListener, "resetPassword", cv);
        task.execute();
    }

    @Override
    public void requestReplaceAccount(String account, String newAccount, String verifyCode, String password)
    {
        ContentValues cv = new ContentValues();
        cv.put("account", account);
        cv.put("newAccount", newAccount);
        cv.put("verifyCode", verifyCode);
        cv.put("pwd", password);

        WSAsyncTask task = new WSAsyncTask(this, wsListener, "replaceAccount", cv);
        task.execute();
    }

    @Override
    public void requestLogin()
    {
        ContentValues cv = new ContentValues();
        // isLogin true makes the getTokenID result continue into requestGetAccountInfo.
        cv.put("isLogin", true);
        cv.put("account", Utils.getAccount(this));
        cv.put("pwd", Utils.getPassword(this));

        WSAsyncTask task = new WSAsyncTask(this, wsListener, "getTokenID", cv);
        task.execute();
    }

    @Override
    public void requestGetBackupFileList()
    {
        ContentValues cv = new ContentValues();
        cv.put("account", Utils.getAccount(this));
        cv.put("TokenID", Utils.getToken(this));

        // Its result opens either the no-data dialog or the restore list.
        WSAsyncTask task = new WSAsyncTask(this, wsListener, "getBackupFileList", cv);
        task.execute();
    }

    @Override
    public void requestGetBackupFile(String filename)
    {
        ContentValues cv = new ContentValues();
        cv.put("account", Utils.getAccount(this));
        cv.put("TokenID", Utils.getToken(this));
        cv.put("filename", filename);

        // The filename comes from the list the user picked from after getBackupFileList.
        WSAsyncTask task = new WSAsyncTask(this, wsListener, "getBackupFile", cv);
        task.execute();
    }

    /**
     * Holds the temporary file of the latest backup; each call replaces it.
     */
    private File cacheFile;
    @Override
    public void requestPutBackupFile()
    {
        // A plain backup, so success shows the backup-success dialog.
        requestPutBackupFile(false);
    }

    @Override
    public void requestPutBackupFile(boolean isSkipPostExecute)
    {
        try
        {
            // The name starts with PREFIX_BACKUP_RETORE plus backup_; a null suffix gives the .tmp
            // suffix.
            cacheFile = File.createTempFile(PREFIX_BACKUP_RETORE+"backup_", null);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // DataCenter writes its data to the temp file, and the size is logged to show how much was
        // written.
        dataCenter.DumpData(cacheFile.getPath());
        Log.i(TAG, "cacheFile:"+cacheFile.getPath()+" size:"+cacheFile.length());

        String encodedStr = null;
        try
        {
            // The whole file is Base64-encoded into one string sent as fileString.
            encodedStr = Utils.base64Encode(cacheFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // The server filename is the stored account followed by a 14-digit local timestamp down to
        // the second, so two backups in the same second get the same name.
        String dateStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String filename = Utils.getAccount(this) + dateStr;

        ContentValues cv = new ContentValues();
        cv.put("TokenID", Utils.getToken(this));
        cv.put("fileString", encodedStr);
        cv.put("filename", filename);
        cv.put("account", Utils.getAccount(this));
        // The flag is read back from the result data in onWsUiPostExecute's uploadfile case to
        // choose between the restore and success paths.
        cv.put("skipUiPostExecute", isSkipPostExecute);

        WSAsyncTask task = new WSAsyncTask(this, wsListener, "uploadfile", cv);
        task.execute();
    }
}
