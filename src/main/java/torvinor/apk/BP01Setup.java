package torvinor.apk;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sdk.healthkits.BloodPressure.BP01;

import torvinor.apk.Data.DataCenter;
import torvinor.apk.Data.Table_AVE1100;

/**
 * Setup page for pairing the BP01 blood pressure device over BLE.
 */
public class BP01Setup extends Fragment implements View.OnClickListener {
    /**
     * unique string available for enclosing the name
     */
    public static final String NAME = BP01Setup.class.getName();
    /**
     * <table border="0" style="border-spacing:0;border-collapse:collapse;">
     * <colgroup>
     *  <col style="width:120px"/>
     *  <col style="width:300px"/>
     * </colgroup>
     * <tbody>
     * <tr>
     *  <td align="left">"MSG_REQUEST_TO_DO"</td>
     *  <td align="left">broadcast action handled by this page</td>
     * </tr>
     * <tr>
     *  <td align="left">"EXTRA_ACTION_BLE"</td>
     *  <td align="left">BLE event carried with MSG_REQUEST_TO_DO</td>
     * </tr>
     * </tbody>
     * </table>
     */
    public static final String   MSG_REQUEST_TO_DO = "torvinor.apk.BP01Setup.MSG_REQUEST_TO_DO",
            EXTRA_ACTION_BLE = "torvinor.apk.BP01Setup.EXTRA_ACTION_BLE";

    /**
     * log message tag
     */
    private final String LOG_TAG = "[BP01Setup]";
    /**
     * device name
     */
    private final String BP_NAME = "BLESampl";
    /**
     * true once the fragment has been paused, default value is false
     */
    private boolean mbPause = false;
    /**
     * internal object instance
     */
    private BP01 mBP01Inst = null;
    /**
     * current setup state
     *
     * @see SETUP_STATE
     */
    private SETUP_STATE mSetupState = SETUP_STATE.NONE;
    /**
     * current syncing status, default value is USER_INFO
     *
     * @see SYNC_STATUS
     */
    private SYNC_STATUS mCurrSyncStatus = SYNC_STATUS.USER_INFO;
    /**
     * the intended sync user id
     */
    private int mSyncUserID = -1;
    /**
     * data center instance
     */
    private DataCenter mDCInst = null;
    /**
     * AVE1100 table instance
     *
     * @see Table_AVE1100
     */
    private Table_AVE1100 mAVETable = null;

    /**
     * fragment instance (BP01Main)
     */
    private BP01Main mFrgBP01Main = null;
    /**
     * broadcast receiver instance (This class)
     */
    private WatchDog mMsgWatchdog = new WatchDog();

    /**
     * Constructor
     */
    public BP01Setup() {
        super();
    }

    /**
     * Register click listeners for the next and back buttons.
     */
    private void InitLayout() {
        // Called from onStart, so the buttons must already be inflated in the activity; looking
        // them up before the view exists would throw a NullPointerException.
        getActivity().findViewById(R.id.btnNextBar_Next).setOnClickListener(this);
        getActivity().findViewById(R.id.ibFunctionBar_Back).setOnClickListener(this);
    }

    /**
     * Declare the used internal objects
     */
    private void InitResource() {
        // Creates a fresh BP01, so every broadcast filtered by hashCode in WatchDog refers to this
        // instance and not to one kept by another page.
        mBP01Inst = new BP01();
        mSetupState = SETUP_STATE.SCAN;
        // May be null when BP01Main is not attached; onClick then fails on ScanDevice, so this
        // page needs BP01Main present under its tag.
        mFrgBP01Main = (BP01Main) getFragmentManager().findFragmentByTag(BP01Main.NAME);
    }

    /**
     * Loading resource once having resumed.
     */
    private void LoadResource() {
        // These SDK actions and MSG_REQUEST_TO_DO share one receiver; it is registered on every
        // resume and unregistered on every pause, so the two calls must stay paired.
        IntentFilter tFilter = new IntentFilter(BP01.EVENT_BLE_DISCONNECTED);
        tFilter.addAction(BP01.EVENT_BLE_DISCOVERED);
        tFilter.addAction(BP01.EVENT_BLE_SCAN_TIMEOUT);
        tFilter.addAction(BP01.EVENT_BLE_SERVICES_DISCOVERED);
        tFilter.addAction(BP01.EVENT_DATA_RECEIVE_COMPLETE);
        tFilter.addAction(MSG_REQUEST_TO_DO);
        LocalBroadcastManager.getInstance(BP01System.GetInstance()).registerReceiver(mMsgWatchdog, tFilter);

        // Powers the module off rather than on, leaving the scan itself to BP01Main.ScanDevice.
        mBP01Inst.PowerON(false);
        Log.d(LOG_TAG, String.format("#D BP01Setup - PowerON(%s) / %d", mBP01Inst.IsPowerON(), mBP01Inst.hashCode()));

        // Check BLE is support or not
        if (!mBP01Inst.IsBLESupport()) {
            //Show notice dialog for device isn't supported.
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.Dialog_Setup_guide_notice))
                    .setNegativeButton(getString(R.string.Field_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // to do nothing
                        }
                    })
                    .show();
        }

        // Check Bluetooth is enable or not
        if ((mBP01Inst.IsBluetoothOn() == false) && getActivity().findViewById(R.id.llBP01Setup_Step1).isShown()) {
            ShowBluetoothAskDialog();
        }
    }

    /**
     * View.OnClickListener
     *
     * @param view control item wanting to trigger
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibFunctionBar_Back:
                ShowSetupStep1();
                break;
            case R.id.btnNextBar_Next:
                // Next works only in SCAN or ERROR, so a repeated tap while a scan is under way
                // (state still SCAN) would add a second busy overlay; SetBusy(true) does not check
                // for an existing one.
                if ((mSetupState == SETUP_STATE.SCAN) || (mSetupState == SETUP_STATE.ERROR)) {
                    if (mBP01Inst.IsBluetoothOn()) {
                        SetBusy(true);
                        mFrgBP01Main.ScanDevice();
                    } else {
                        ShowBluetoothAskDialog();
                    }
                }
                break;
            default:
                Log.w(LOG_TAG, "unimplement");
                break;
        }
    }

    /**
     * Returns a new <code>View</code> object with the resource we want
     *
     * @param inflater           the <code>LayoutInflater</code> element that could be used to reference inflate any
     *                           views in the current <code>Fragment</code>
     * @param container          class container (if non-null, then the child should be attached to this)
     * @param savedInstanceState if non-null, then the child should come from a previously saved state
     *
     * @return the root <code>View</code> object in the fragment.This can be the fragment's layout's top-level or a <code>View</code>
     * generated by one of this <code>Fragment</code> created functions.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.blesetup, container, false);
    }

    /**
     * Set the mbPause flag and unload resources.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Marks that the fragment has been paused, so onStart skips re-initialising on return and
        // keeps the same BP01 instance and setup state.
        mbPause = true;
        UnLoadResource();
    }

    /**
     * LoadResource()
     */
    @Override
    public void onResume() {
        super.onResume();
        LoadResource();
    }

    /**
     * Initiate layout and resource once they have created the fragment.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The first start alone creates the BP01 instance and wires the buttons; later starts
        // reuse them.
        if (mbPause == false) {
            if (getFragmentManager().findFragmentByTag(BP01Main.NAME) != null) {
                ((BP01Main) getFragmentManager().findFragmentByTag(BP01Main.NAME)).SetSetupState();
            }
            InitResource();
            InitLayout();
        }
    }

    /**
     * Set the busy flag and the others enable or not.
     *
     * @param FlagOn
     *         If true, sandglass is shown. otherwise not.
     *
     * @see SystemBusy
     */
    private void SetBusy(boolean FlagOn) {
        if (FlagOn) {
            getActivity().findViewById(R.id.ibFunctionBar_Back).setClickable(false);
            FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
            // Adds the busy overlay under SystemBusy.NAME; SetBusy(false) and the scan-timeout
            // branch find it by that tag, so the name must not change.
            tTransaction.add(R.id.flPASESA_Main, new SystemBusy(), SystemBusy.NAME);
            tTransaction.commit();
        } else {
            getActivity().findViewById(R.id.ibFunctionBar_Back).setClickable(true);
            // Removing is skipped when no overlay is present, so SetBusy(false) is harmless when
            // called twice.
            if (getFragmentManager().findFragmentByTag(SystemBusy.NAME) != null) {
                FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
                tTransaction.remove(getFragmentManager().findFragmentByTag(SystemBusy.NAME));
                tTransaction.commit();
            }
        }
    }

    /**
     * Show the dialog guide, in order to remind user to turn on Bluetooth device.
     *
     * @see DialogInterface
     * @see android.app.AlertDialog
     * @see android.app.AlertDialog.Builder
     */
    private void ShowBluetoothAskDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.Dialog_Bluetooth_Off_desc))
                .setNegativeButton(getString(R.string.Btn_select_No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // to do nothing
                    }
                })
                .setPositiveButton(getString(R.string.Btn_select_Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The toast text is formatted with the fixed value "120".
                        Toast.makeText(getActivity(), String.format(getString(R.string.Toast_Bluetooth_on_desc), "120"), Toast.LENGTH_SHORT).show();
                        mBP01Inst.EnableBluetooth(true);
                    }
                })
                .show();
    }

    /**
     * Show the error message when scanning times out.
     */
    private void ShowErrorMessage() {
        getActivity().findViewById(R.id.llBP01Setup_Step1).setVisibility(View.GONE);
        ((ImageButton) getActivity().findViewById(R.id.ibFunctionBar_Back)).setImageResource(R.drawable.bp_back_b);
        getActivity().findViewById(R.id.tvFunctionBar_Title).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.rlBP01Setup_Step2).setVisibility(View.GONE);
        getActivity().findViewById(R.id.rlBP01Setup_ErrorMessage).setVisibility(View.VISIBLE);
        ((TextView) getActivity().findViewById(R.id.btnNextBar_Next)).setText(getString(R.string.Btn_select_Searching));
        // Entering ERROR lets the Next button, now labelled as searching, start another scan.
        mSetupState = SETUP_STATE.ERROR;
    }

    /**
     * Show setup step 1, or leave the setup page if step 1 is already shown.
     */
    private void ShowSetupStep1() {
        // Back acts in two stages: from error or step 2 it returns to step 1, and from step 1 it
        // leaves setup and tells BP01Main to exit its setup state.
        if (getActivity().findViewById(R.id.llBP01Setup_Step1).isShown()) {
            if (getFragmentManager().findFragmentByTag(BP01Main.NAME) != null) {
                ((BP01Main) getFragmentManager().findFragmentByTag(BP01Main.NAME)).ExitSetupState();
            }
            getFragmentManager().popBackStack();//return to previous fragment
        } else {
            mSetupState = SETUP_STATE.SCAN;
            getActivity().findViewById(R.id.llBP01Setup_Step1).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.rlBP01Setup_Step2).setVisibility(View.GONE);
            getActivity().findViewById(R.id.rlBP01Setup_FunctionBar).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.rlBP01Setup_ErrorMessage).setVisibility(View.GONE);
            ((ImageButton) getActivity().findViewById(R.id.ibFunctionBar_Back)).setImageResource(R.drawable.bp_back_b);
            getActivity().findViewById(R.id.tvFunctionBar_Title).setVisibility(View.VISIBLE);
            ((TextView) getActivity().findViewById(R.id.btnNextBar_Next)).setText(getString(R.string.Btn_select_Next));
        }
    }

    /**
     * Turn off BLE module and unregister the receiver when your activity isn't visible to the user.
     */
    private void UnLoadResource() {
        // Turns off only when powered, then always unregisters; the receiver registered in
        // LoadResource must be removed on every pause.
        if (mBP01Inst.IsPowerON()) {
            mBP01Inst.PowerON(false);
        }
        Log.d(LOG_TAG, String.format("#D BP01Setup - PowerON(%s) / %d", mBP01Inst.IsPowerON(), mBP01Inst.hashCode()));
        LocalBroadcastManager.getInstance(BP01System.GetInstance()).unregisterReceiver(mMsgWatchdog);
    }

    /**
     * Method to do continue jobs when backkey pressed.
     */
    public void UpdateLayoutWhenBackkeyPressed() {
        ShowSetupStep1();
    }

    enum SYNC_STATUS {MEASURE_DATA, USER_INFO}

    enum SETUP_STATE {NONE, DOWNLOAD, PREV_DOWNLOAD, ERROR, SCAN, STATUS}

    /**
     * Processing when you receive some notifications from broadcaster.
     * <BR><BR>
     * BROADCAST_ACTION   : EVENT_BLE_DISCONNECTED<BR>
     * BROADCAST_ACTION   : EVENT_BLE_DISCOVERED<BR>
     * BROADCAST_ACTION   : EVENT_BLE_SCAN_TIMEOUT<BR>
     * BROADCAST_ACTION   : EVENT_BLE_SERVICES_DISCOVERED<BR>
     * BROADCAST_ACTION   : EVENT_DATA_RECEIVE_COMPLETE<BR>
     * BROADCAST_ACTION   : MSG_REQUEST_TO_DO<BR>
     */
    private class WatchDog extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tstrID;

            // Broadcasts tagged with this instance's hashCode are only logged; handling is done
            // only on MSG_REQUEST_TO_DO messages, whose BLE event is carried in EXTRA_ACTION_BLE.
            tstrID = String.format("%d", mBP01Inst.hashCode());
            if (tstrID.equals(intent.getStringExtra(BP01.EXTRA_IDENTIFY_CODE))) {
                Log.d(LOG_TAG, String.format("#D BP01Setup - %s, %d", intent.getAction(), mBP01Inst.hashCode()));
            } else if (MSG_REQUEST_TO_DO.equals(intent.getAction())) {
                if (BP01.EVENT_BLE_SCAN_TIMEOUT.equals(intent.getStringExtra(EXTRA_ACTION_BLE))) {
                    // A timeout counts only while the busy overlay is present, that is, while a
                    // scan started from this page is running; otherwise it is ignored.
                    if (getFragmentManager().findFragmentByTag(SystemBusy.NAME) != null) {
                        SetBusy(false);
                        ShowErrorMessage();
                    }
                } else if (BP01.EVENT_BLE_SERVICES_DISCOVERED.equals(intent.getStringExtra(EXTRA_ACTION_BLE))) {
                    // Sends request code 5 at once and code 6 after 1500 ms on the main looper;
                    // the delayed post still runs after this fragment is popped.
                    intent = new Intent(MainActivity.MSG_INTERACTION_REQUEST);
                    intent.putExtra(MainActivity.MSG_INTERACTION_REQUEST_CODE, MainActivity.CODE_SWITCH_TO_CHART_LAYOUT);
                    LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(intent);

                    new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent tmp_intent = new Intent(MainActivity.MSG_INTERACTION_REQUEST);
                            tmp_intent.putExtra(MainActivity.MSG_INTERACTION_REQUEST_CODE, MainActivity.CODE_CHECK_PASSWORD);
                            LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(tmp_intent);
                        }
                    }, 1500L);

                    //Record that setup has been done.
                    SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
                    // commit writes synchronously so the flag is stored before the page is popped.
                    sp.edit().putBoolean(BP01Main.SP_KEY_HAS_BEEN_SET, true).commit();
                    SetBusy(false);
                    // Leaves setup after pairing; the busy overlay is removed first so it does not
                    // remain over the previous fragment.
                    getFragmentManager().popBackStack();//return to previous fragment
                } else if (BP01.EVENT_BLE_DISCONNECTED.equals(intent.getStringExtra(EXTRA_ACTION_BLE))) {
                    SetBusy(false);
                }
            }
        }
    }
}
