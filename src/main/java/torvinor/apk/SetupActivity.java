/*
 * Walks the user through pairing a BP01 device over Bluetooth LE, then copies its four user slots
 * into shared preferences as year/month/day strings and stores its measurement records in the
 * local database. The Next button and the WatchDog receiver drive one shared state machine: SCAN
 * or ERROR starts a scan, a discovered device is paired and the database is opened, discovered
 * services switch the screen to DOWNLOAD, and Next then requests user slots one by one before the
 * measurements. The receiver shares mSetupState, mCurrSyncStatus and mSyncUserID with onClick.
 * onStart creates the BP01 instance before onResume registers the receiver and powers the device
 * on, and onPause undoes both.
 */
package torvinor.apk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sdk.healthkits.BloodPressure.BP01;

import torvinor.apk.Data.DataCenter;
import torvinor.apk.Data.Table_AVE1100;

public class SetupActivity extends Activity implements View.OnClickListener {

    private final String LOG_TAG = "[SetupActivity]";
    public final String NAME = SetupActivity.class.getName();
    /**
     * Local action handled in the receiver's else branch, which is the branch for broadcasts
     * without this instance's identify code.
     */
    private final String MSG_TO_DO = "torvinor.apk.MSG_TO_DO";
    private final String BP_NAME = "BLESampl";

    private BP01 mBP01Inst = null;
    /**
     * Stays NONE until onStart calls InitResource; onClick ignores Next while it is NONE.
     */
    private SETUP_STATE mSetupState = SETUP_STATE.NONE;
    private SYNC_STATUS mCurrSyncStatus = SYNC_STATUS.USER_INFO;
    /**
     * Slot currently being requested; -1 until Next is pressed in DOWNLOAD, which starts it at
     * ID_USER1.
     */
    private int mSyncUserID = -1;

    private DataCenter mDCInst = null;
    private Table_AVE1100 mAVETable = null;

    private WatchDog mMsgWatchdog = new WatchDog();

    enum SYNC_STATUS { MEASURE_DATA, USER_INFO }

    enum SETUP_STATE{NONE, DOWNLOAD, ERROR, SCAN}

    /**
     * Receives every BP01 event and MSG_TO_DO through LocalBroadcastManager and advances the setup
     * and sync state machines.
     */
    private class WatchDog extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String bp_id = intent.getStringExtra(BP01.EXTRA_IDENTIFY_CODE);
            // Device events carry the sender's hashCode as a decimal string, so only events from
            // this activity's BP01 instance are handled here; anything else that is not MSG_TO_DO
            // is ignored.
            if ( String.format("%d",mBP01Inst.hashCode()).equals(bp_id) ){
                if (BP01.EVENT_DATA_RECEIVE_COMPLETE.equals(intent.getAction())){
                    if(mCurrSyncStatus==SYNC_STATUS.USER_INFO){
                        int idx = intent.getIntExtra(BP01.EXTRA_DATA_INDEX, -1);
                        // Only indexes from DATA_USER1 to DATA_USER4 are handled; any other index
                        // leaves the sync state unchanged, so no next request is sent.
                        if( idx!=-1 && BP01.DATA_USER1<=idx && idx<=BP01.DATA_USER4){
                            mBP01Inst.GetData(idx);
                            String user_key_word = null;
                            // Preferences are opened on the BP01System instance under its
                            // PREFERENCES name, so other screens using that name see the stored
                            // values.
                            SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
                            switch (mSyncUserID){
                                case BP01.ID_USER1:
                                    user_key_word = "USER1_BIRTHDAY";
                                    break;
                                case BP01.ID_USER2:
                                    user_key_word = "USER2_BIRTHDAY";
                                    break;
                                case BP01.ID_USER3:
                                    user_key_word = "USER3_BIRTHDAY";
                                    break;
                                case BP01.ID_USER4:
                                    user_key_word = "USER4_BIRTHDAY";
                                    break;
                            }
                            // commit writes synchronously before the next slot or the measurement
                            // download is requested.
                            sp.edit().putString(user_key_word, GetUserInfo(mBP01Inst.GetData(idx))).commit();
                            // Once slot 4 is stored the measurement download starts; before
                            // that the next slot is requested.
                            if(mSyncUserID==BP01.ID_USER4){
                                mCurrSyncStatus = SYNC_STATUS.MEASURE_DATA;
                                mBP01Inst.GetMeasurement();
                                Log.i(LOG_TAG, "Download user info finished!");
                            } else {
                                // Stepping by one reaches ID_USER4 only if the user IDs are
                                // consecutive integers.
                                mSyncUserID++;
                                mBP01Inst.GetUserInfo(mSyncUserID);
                                Log.w(LOG_TAG, "#W SETUP::SYNC_STATUS.USER_INFO : " + mSyncUserID);
                            }
                        }
                    }
                    else if(mCurrSyncStatus==SYNC_STATUS.MEASURE_DATA){
                        int idx = intent.getIntExtra(BP01.EXTRA_DATA_INDEX, -1);
                        byte[] rawData;
                        if( idx!=-1 && idx==BP01.DATA_MEASUREMENT)
                        {
                            // Walks the records from last to first, asking the device for each
                            // record by index.
                            for(int i=(mBP01Inst.GetMeasurementDataCount()-1) ; i >= 0; i--) {
                                rawData = mBP01Inst.GetMeasurementData(i);
                                byte[] tempBuffer = new byte[4];
                                // Bytes 11 to 14 of a record serve as its lookup key for the
                                // duplicate check, so every record must be at least 15 bytes long.
                                System.arraycopy(rawData, 11, tempBuffer, 0, 4);

                                if ( mDCInst.IsExistbyByte(tempBuffer ) ) {
                                    Log.w(LOG_TAG, "Data has been existed!" + i);
                                } else {
                                    mDCInst.InsertData(mAVETable.GetTableName(), mAVETable.PackData(mBP01Inst.GetMeasurementData(i)));
                                }
                            }
                        }
                        // Runs once the measurement event arrives, whether or not its index
                        // matched: MainActivity is told to refresh its status, the busy overlay is
                        // removed and the activity closes.
                        Intent requestIntent = new Intent(MainActivity.MSG_INTERACTION_REQUEST);
                        requestIntent.putExtra(MainActivity.MSG_INTERACTION_REQUEST_CODE, MainActivity.CODE_UPDATE_APP_STATUS);
                        LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
                        SetBusy(false);
                        finish();

                        Log.i(LOG_TAG, "Download measure data finished!");
                    }
                }
                else if (BP01.EVENT_BLE_SERVICES_DISCOVERED.equals(intent.getAction())) {
                    SetBusy(false);
                    // Moves the state to DOWNLOAD, so the next Next press starts the user-slot
                    // sync.
                    ShowConnectionSuccess();
                }
                else if (BP01.EVENT_BLE_SCAN_TIMEOUT.equals(intent.getAction())) {
                    SetBusy(false);
                    // Moves the state to ERROR, so Next scans again.
                    ShowErrorMessage();
                }
                else if (BP01.EVENT_BLE_DISCOVERED.equals(intent.getAction())) {
                    String addr = intent.getStringExtra(BP01.EXTRA_DATA_BLE_ADDR);
                    // Pairs with the address carried by the discovery event.
                    mBP01Inst.Pairing(addr);
                    // The database is opened once per activity instance and reused on later
                    // discoveries; the views are recreated every time.
                    if (mDCInst == null) {
                        mDCInst = new DataCenter(getApplication(), BP01System.class.getSimpleName(), null, BP01System.DATA_BASE_VERSION);
                        mAVETable = new Table_AVE1100();
                        mDCInst.Init(mAVETable);
                    }
                    mDCInst.CreateView(0);
                    mDCInst.CreateView(2);
                    mDCInst.CreateView(-1);
                }
            }
            else {
                if (MSG_TO_DO.equals(intent.getAction())) {

                    if(mSetupState==SETUP_STATE.SCAN){
                        if (!mBP01Inst.IsBluetoothOn()) {
                            // Bluetooth is off. Choosing OK enables it and keeps the state at SCAN,
                            // so Next scans for the device. Choosing No leaves the state as SCAN.
                            new AlertDialog.Builder(SetupActivity.this)
                                    .setMessage("Turn on Bluetooth to allow the BP01 App to get data !")
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            mSetupState = SETUP_STATE.SCAN;
                                            mBP01Inst.EnableBluetooth(true);
                                        }
                                    })
                                    .show();
                        }
                    } else if(mSetupState==SETUP_STATE.DOWNLOAD){

                    }

                }
            }
        }
    }

    /**
     * Reads a little-endian year from bytes 0 and 1, then month and day from bytes 2 and 3. For
     * example {0xD0, 0x07, 5, 9} gives year 2000 and returns "2000/5/9"; a year of 0 returns an
     * empty string.
     */
    private String GetUserInfo(byte[] user_info) {
        String str_user_info = "";

        int year = user_info[0] & 0xFF;
        year += (user_info[1] & 0xFF) << 8;
        if (0 != year) {
            // Month and day are formatted as signed bytes.
            str_user_info = String.format("%d/%d/%d",year,user_info[2],user_info[3]);
        }

        return str_user_info;
    }

    private void InitLayout(){
        findViewById(R.id.btnNextBar_Next).setOnClickListener(this);
        findViewById(R.id.ibFunctionBar_Back).setOnClickListener(this);
    }

    private void InitResource() {
        // A new BP01 object is made on every onStart, so its hashCode, and with it the identify
        // code the receiver matches, changes each time the activity is started again.
        mBP01Inst = new BP01();
        mSetupState = SETUP_STATE.SCAN;
    }

    private void LoadResrouce() {
        IntentFilter watchdog_intent_filter = new IntentFilter();
        watchdog_intent_filter.addAction(BP01.EVENT_BLE_DISCOVERED);
        watchdog_intent_filter.addAction(BP01.EVENT_BLE_SCAN_TIMEOUT);
        watchdog_intent_filter.addAction(BP01.EVENT_BLE_SERVICES_DISCOVERED);
        watchdog_intent_filter.addAction(BP01.EVENT_DATA_RECEIVE_COMPLETE);
        watchdog_intent_filter.addAction(MSG_TO_DO);
        LocalBroadcastManager.getInstance( BP01System.GetInstance() ).registerReceiver(mMsgWatchdog, watchdog_intent_filter);

        // Requires InitResource to have run first, which the onStart-before-onResume lifecycle
        // order ensures.
        mBP01Inst.PowerON(true);
        Log.d(LOG_TAG, String.format("#D SetupActivity - PowerON(%s) / %d", mBP01Inst.IsPowerON(),mBP01Inst.hashCode()));
    }

    private void UnLoadResrouce() {
        mBP01Inst.PowerON(false);
        Log.d(LOG_TAG, String.format("#D SetupActivity - PowerON(%s) / %d", mBP01Inst.IsPowerON(),mBP01Inst.hashCode()));
        LocalBroadcastManager.getInstance( BP01System.GetInstance() ).unregisterReceiver(mMsgWatchdog);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNextBar_Next:
                // SCAN and ERROR both start a new scan; DOWNLOAD restarts the sync at the first
                // user slot, and any other state does nothing.
                if(mSetupState==SETUP_STATE.SCAN||mSetupState==SETUP_STATE.ERROR){
                    SetBusy(true);
                    mBP01Inst.Scan();
                }
                else if(mSetupState==SETUP_STATE.DOWNLOAD){
                    SetBusy(true);
                    // Resetting both values lets a second press start the sync from the beginning.
                    mCurrSyncStatus = SYNC_STATUS.USER_INFO;
                    mSyncUserID = BP01.ID_USER1;
                    mBP01Inst.GetUserInfo(mSyncUserID);
                    Log.w(LOG_TAG, "#W SETUP::btnNextBar_Next : "+ mSyncUserID);
                }
                break;
            case R.id.ibFunctionBar_Back:
                finish();
                break;
            default:
                Log.w(LOG_TAG, "unimplement");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before setContentView, so these window calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//不秀Title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//不顯示程式標題列
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blesetup );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Powers the device off and stops event delivery while the screen is not in the
        // foreground.
        UnLoadResrouce();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoadResrouce();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // InitResource must run before InitLayout's buttons can be clicked, because onClick uses
        // mBP01Inst.
        InitResource();
        InitLayout();
    }

    /**
     * true disables Back and adds a SystemBusy overlay into rlBLESetup; false enables Back and
     * removes the overlay found by its tag, and does nothing more if none is attached.
     */
    private void SetBusy(boolean FlagOn){
        if(FlagOn){
            findViewById(R.id.ibFunctionBar_Back).setClickable(false);
            FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
            tTransaction.add(R.id.rlBLESetup, new SystemBusy(), SystemBusy.NAME);
            tTransaction.commit();
        }
        else {
            findViewById(R.id.ibFunctionBar_Back).setClickable(true);
            if (getFragmentManager().findFragmentByTag(SystemBusy.NAME) != null) {
                FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
                tTransaction.remove(getFragmentManager().findFragmentByTag(SystemBusy.NAME));
                tTransaction.commit();
            }
        }

    }

    private void ShowConnectionSuccess() {
        findViewById(R.id.llBP01Setup_Step1).setVisibility(View.GONE);
        // The two-argument getColor with a theme is used from API 23 on, and the one-argument form
        // on older releases.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            findViewById(R.id.rlBP01Setup_FunctionBar).setBackgroundColor(getResources().getColor(R.color.colorBackground_Bar, getTheme()));
        } else {
            findViewById(R.id.rlBP01Setup_FunctionBar).setBackgroundColor(getResources().getColor(R.color.colorBackground_Bar));
        }
        ((ImageButton)findViewById(R.id.ibFunctionBar_Back)).setImageResource(R.drawable.bp_back);
        findViewById(R.id.rlBP01Setup_ErrorMessage).setVisibility(View.GONE);
        findViewById(R.id.rlBP01Setup_Step2).setVisibility(View.VISIBLE);
        findViewById(R.id.tvFunctionBar_Title).setVisibility(View.INVISIBLE);
        // Setting DOWNLOAD here is what makes the next Next press request user info instead of
        // scanning.
        mSetupState = SETUP_STATE.DOWNLOAD;
    }

    private void ShowErrorMessage(){
        findViewById(R.id.llBP01Setup_Step1).setVisibility(View.GONE);
        findViewById(R.id.rlBP01Setup_ErrorMessage).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.btnNextBar_Next)).setText(getString(R.string.Btn_select_Searching));
        mSetupState = SETUP_STATE.ERROR;
    }
}
