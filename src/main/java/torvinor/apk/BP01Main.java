/*
 * Runs the main screen of a blood pressure app. It decides whether the welcome, selection or
 * normal layout shows, hosts a chart or calendar child fragment for the chosen user, and pulls
 * measurements from a Bluetooth device into a local database. onStart picks the layout state and
 * takes any NFC address from the arguments. onResume calls LoadResource, which registers the
 * WatchDog receiver, powers the device on and starts a scan. onPause reverses that through
 * UnloadResource. WatchDog drives the sync chain: services discovered, password check, user info
 * for four users, then measurements, database insert and optional WeChat sharing. A Timer-driven
 * busy overlay covers each step, and the UI thread, the Timer thread and CheckConnectionTask all
 * read and write the same state fields.
 */
package torvinor.apk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sdk.AppCall;
import com.sdk.healthkits.BloodPressure.BP01;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import torvinor.apk.Charting.ChartFragment;
import torvinor.apk.Data.DataCenter;
import torvinor.apk.Data.Table_AVE1100;
import torvinor.apk.Menu.MainMenu;
import torvinor.apk.Menu.Setup;
import torvinor.apk.Menu.WebService.Utils;
import torvinor.apk.ToolBar.Alarm;
import torvinor.apk.ToolBar.History;
import torvinor.apk.Utils.BPUtil;
import torvinor.apk.Utils.ScreenShot;
import torvinor.apk.Utils.WeChatUtil;

public class BP01Main extends Fragment implements
        View.OnClickListener,
        ChartFragment.OnDayNightSelectionListener {
    public static final String NAME = BP01Main.class.getName();
    /**
     * Preference key for the password string that CheckPassword sends to the device;
     * menuSetNewPassword replaces it after the device accepts a new one, and menuClearBLEParing
     * and SwitchDevice reset it to a fixed default.
     */
    public static final String SP_KEY_ACTIVE_CODE = "SP_KEY_ACTIVE_CODE";
    /**
     * True once the user has confirmed a password in the input dialog. On a mismatch it chooses
     * between the error dialog and a fresh query, and on a match it decides whether downloading
     * may start.
     */
    public static final String SP_KEY_ACTIVE_CODE_SET = "SP_KEY_ACTIVE_CODE_SET";
    /**
     * Set by menuClearBLEParing and SwitchDevice. On the next password match, WatchDog clears it
     * and compares SP_KEY_PREVIOUS_BLE_ADDR with the newly paired address to choose between
     * downloading directly and asking overwrite or merge.
     */
    public static final String SP_KEY_RESET_BLE = "SP_KEY_RESET_BLE";
    public static final String SP_KEY_PREVIOUS_BLE_ADDR = "SP_KEY_PREVIOUS__BLE_ADDR";
    /**
     * onStart reads this with a default of true, so a missing key leads to the chart layout.
     * ShowLayout reads it with a default of false and writes true the first time a logged-in user
     * reaches the selection layout.
     */
    public static final String SP_KEY_HAS_BEEN_SET = "SP_KEY_HAS_BEEN_SET";
    /**
     * Persisted copy of mbShowStep2Dialog. InitResource loads it, and any change of the step-2
     * checkbox stores false.
     */
    public static final String SP_KEY_SHOW_STEP2_DIALOG = "SP_KEY_SHOW_STEP2_DIALOG";
    // WeChat - auto share
    public static final String SP_KEY_AUTO_SHARE_TO_WECHAT = "SP_KEY_AUTO_SHARE_TO_WECHAT";
    /**
     * When true, StartingWeChatShare and StartingWeChatShare2 skip the choice dialog and share at
     * once if a network is connected.
     */
    public static final String SP_KEY_AUTO_SHARE_DO_NOT_SHOW_AGAIN = "SP_KEY_AUTO_SHARE_DO_NOT_SHOW_AGAIN";
    // End - WeChat
    public static final String BUNDLE_KEY_USER_ID = "BUNDLE_KEY_USER_ID";
    /**
     * Also used as a SharedPreferences key holding the newest record time already shared, in epoch
     * seconds. Share2WeChat only takes records newer than it, and both share methods write it
     * back.
     */
    public static final String BUNDLE_KEY_SHARE_TIME = "BUNDLE_KEY_SHARE_TIME";
    public static final String BUNDLE_KEY_INPUT = "BUNDLE_KEY_INPUT";
    public static final String BUNDLE_KEY_YEAR = "BUNDLE_KEY_YEAR";
    public static final String BUNDLE_KEY_MONTH_OF_YEAR = "BUNDLE_KEY_MONTH_OF_YEAR";
    // Interaction
    public static final String MSG_REQUEST_TO_DO = "torvinor.apk.BP01Main.MSG_REQUEST_TO_DO";
    /**
     * Broadcast by UpdateDisplayInfo with the current user id when the calendar layout is active.
     */
    public static final String MSG_USER_CHANGED = "torvinor.apk.BP01Main.MSG_USER_CHANGED";
    /**
     * Broadcast by SwitchDisplayMode with the user id plus the year and zero-based month to show
     * on entering the calendar.
     */
    public static final String MSG_DATE_SELECTED = "torvinor.apk.BP01Main.MSG_DATE_SELECTED";
    private final String LOG_TAG = "[BP01Main]";
    /**
     * Busy timeouts in milliseconds for SetBusy: 3 s after pairing with a newly found device, 5 s
     * for each receive step, and 12 s for the NFC scan.
     */
    private final int CONNECTION_PERIOD = 3000;
    private final int RECEIVE_PERIOD = 5 * 1000;
    private final int SCAN_PERIOD = 12000;
    private ListView mlvDayNightList;
    private SimpleAdapter mDayNightAdapter;
    private List<Map<String, Object>> mDayNightList;
    // Temporary variables
    private boolean mbPause, mbShowToast, mbBP01Ready, mbBusying, mbNewDataIn, mbSharing, mbNFCBusy;
    /**
     * mUserID is the selected list row, 0 to 3, used to index userItem. mSyncUserID is the device
     * user id being downloaded. mMeasurementCount counts data-available events during a
     * measurement transfer.
     */
    private int mUserID, mSyncUserID, mMeasurementCount;
    /**
     * mPreSyncStatus holds the status to restore once a connection or password check answer
     * arrives in WatchDog.
     */
    private BP01Main.SYNC_STATUS mCurrSyncStatus, mPreSyncStatus;
    private BP01Main.APP_STATE mAppState, mPreAppState;
    /**
     * mPreLayoutState keeps the layout to return to when a setup state ends; only one level is
     * saved.
     */
    private BP01Main.LAYOUT_STATE mPreLayoutState, mLayoutState;
    /**
     * mMonth uses Calendar's zero-based months. All three stay -1 until InitResource sets them to
     * today, and the date picker updates them.
     */
    private int mYear, mMonth, mDay;
    /**
     * mNFCData is the device address taken from an NFC tag until it is consumed. mBLEAddr is the
     * address the scan handler pairs with; null means pair with the first device whose name
     * matches BP01.BLE_NAME1.
     */
    private String mNFCData, mBLEAddr;
    // System variables
    private BP01 mBP01Inst;
    private DataCenter mDCInst;
    private Table_AVE1100 mAVETable;
    /**
     * Registered in LoadResource only while the device is powered off, and unregistered in
     * UnloadResource only while it is powered on, so registration follows the device power state.
     */
    private BP01Main.WatchDog mWatchDog;
    // Pre-defined variables
    private String[] userItem;
    private String mPasswordAskMessage;
    private Timer mBusyTimer;
    private CommInputDlg mCommInputDlg;
    private AlertDialog mStep1Dlg, mStep2Dlg, mSwitchDeviceDlg, mAutoShareDlg;
    private BPUtil mBPUtil;
    // Normal layout
    private final String[] dayNightItem = {"AM04:00~AM11:00", "PM06:00~AM02:00", "00:00~24:00"};
    /**
     * Defaults to 2, the whole-day filter, and is updated when a row of the day/night list is
     * tapped.
     */
    private int mDayNightID;
    private ListView mlvUserList;
    private SimpleAdapter mUserAdapter;
    private List<Map<String, Object>> mUserList;
    private ImageButton mibAlarm, mibCalendar, mibHistory, mibSearch, mibShare;
    private ChartFragment mfragChart;
    // Auto share for WeChat
    private boolean mbShowStep2Dialog;
    /**
     * Raw measurement records from today that are not marked deleted. It is refilled on each
     * measurement download and read by Share2WeChat2 when the user chooses to share.
     */
    ArrayList<byte[]> mWechatShareList;

    /**
     * Sets defaults only; views, database and adapters are created later in onStart. mSyncUserID
     * -1 means no user sync has started yet.
     */
    public BP01Main() {
        // Temporary variables
        mbPause = false;
        mbShowStep2Dialog = true;
        mbShowToast = false;
        mbBP01Ready = false;
        mbBusying = false;
        mbNewDataIn = false;
        mbSharing = false;
        mbNFCBusy = false;
        mUserID = 0;
        mSyncUserID = -1;
        mMeasurementCount = 0;
        mCurrSyncStatus = BP01Main.SYNC_STATUS.USER_INFO;
        mPreSyncStatus = BP01Main.SYNC_STATUS.NONE;
        mAppState = BP01Main.APP_STATE.NONE;
        mPreAppState = BP01Main.APP_STATE.NONE;
        mPreLayoutState = BP01Main.LAYOUT_STATE.NONE;
        mLayoutState = BP01Main.LAYOUT_STATE.NONE;
        mYear = -1;
        mMonth = -1;
        mDay = -1;
        mNFCData = null;
        mBLEAddr = null;

        // System variables
        mBP01Inst = new BP01();
        mDCInst = null;
        mAVETable = null;
        mWatchDog = new BP01Main.WatchDog();

        // Pre-defined variables
        userItem = new String[4];
        mPasswordAskMessage = "";
        mBusyTimer = null;
        mCommInputDlg = null;
        mStep1Dlg = null;
        mStep2Dlg = null;
        mSwitchDeviceDlg = null;
        mBPUtil = new BPUtil();

        // Normal layout
        mDayNightID = 2;
        mlvDayNightList = null;
        mDayNightAdapter = null;
        mDayNightList = null;
        mWechatShareList = new ArrayList<byte[]>();
        mlvUserList = null;
        mUserAdapter = null;
        mUserList = null;
        mibAlarm = null;
        mibCalendar = null;
        mibHistory = null;
        mibSearch = null;
        mibShare = null;
        mfragChart = null;

        mBusyTimer = null;
    } // end of BP01Main

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching; the rest of the code finds views through
        // getActivity().findViewById, so these views must be part of the activity's tree before
        // InitLayout runs.
        return inflater.inflate(R.layout.bp01main, container, false);
    } // end of onCreateView

    @Override
    public void onClick(View v) {
        Intent requestIntent;

        // One request intent is built per click, and only the branches that add a request code
        // broadcast it to MainActivity.
        requestIntent = new Intent(MainActivity.MSG_INTERACTION_REQUEST);
        switch (v.getId()) {
            case R.id.ibSelection_Back:
                mLayoutState = BP01Main.LAYOUT_STATE.WELCOME;
                ShowLayout(mLayoutState);
                break;
            case R.id.rlSelection_Option1:
            // The selection row and its button share one handler, so tapping either starts
            // Bluetooth setup.
            case R.id.btnOption1_BLESetup:
                requestIntent.putExtra(MainActivity.MSG_INTERACTION_REQUEST_CODE, MainActivity.CODE_RUN_BLE_SETUP);
                LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
                break;
            case R.id.rlSelection_Option2:
            case R.id.btnOption2_DataInput: {
                mLayoutState = BP01Main.LAYOUT_STATE.NORMAL_CHART;
                requestIntent.putExtra(MainActivity.MSG_INTERACTION_REQUEST_CODE, MainActivity.CODE_CLOSE_MENU);
                LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);

                // The normal layout is hidden while History covers the main container in input
                // mode.
                getActivity().findViewById(R.id.rlBP01Main_Normal).setVisibility(View.INVISIBLE);

                Bundle dataBundle = new Bundle();
                dataBundle.putInt(BUNDLE_KEY_USER_ID, mUserID);
                // The data-input path passes true under BUNDLE_KEY_INPUT, while the history
                // toolbar button passes false for the same fragment.
                dataBundle.putBoolean(BUNDLE_KEY_INPUT, true);

                Fragment fraHistory = new History();
                fraHistory.setArguments(dataBundle);

                FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
                tTransaction.add(R.id.flPASESA_Main, fraHistory, History.NAME);
                tTransaction.addToBackStack(null);
                tTransaction.commit();
            }
            break;
            case R.id.btnToolsBar_Login:
                requestIntent.putExtra(MainActivity.MSG_INTERACTION_REQUEST_CODE, MainActivity.CODE_RUN_LOGIN);
                LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
                break;
            case R.id.btnToolsBar_UseApp:
                // A device that is already set up goes straight to the chart; otherwise the user
                // first sees the setup or manual input selection.
                if (mBP01Inst.IsSetup()) {
                    mLayoutState = BP01Main.LAYOUT_STATE.NORMAL_CHART;
                } else {
                    mLayoutState = BP01Main.LAYOUT_STATE.SELECTION;
                }
                // Shows the layout and, for the chart, adds the chart fragment when it is missing.
                UpdateDisplayInfo();
                break;
            case R.id.ibFunctionBar_Menu:
                // Any open menu fragment is removed before the activity is asked to open one, so
                // at most one menu page exists.
                if (getFragmentManager().findFragmentByTag(MainMenu.NAME) != null) { // Limit one page
                    FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
                    tTransaction.remove(getFragmentManager().findFragmentByTag(MainMenu.NAME));
                    tTransaction.commit();
                }
                requestIntent.putExtra(MainActivity.MSG_INTERACTION_REQUEST_CODE, MainActivity.CODE_OPEN_MENU);
                LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
                break;
            case R.id.ivTitle_User:
            case R.id.ibTitle_Arrow:
            case R.id.tvTitle_UserName:
                // The list opens when the overlay is hidden and closes when shown. The title
                // background is then set from the new visibility: solid while the list is open,
                // transparent when closed.
                ShowUserList(mUserID, !getActivity().findViewById(R.id.flNormal_Animat).isShown());
                if (getActivity().findViewById(R.id.flNormal_Animat).isShown()) {
                    getActivity().findViewById(R.id.rlFunctionBar_Title).setBackground(getResources().getDrawable(R.drawable.bp_user_name_btn));
                } else {
                    getActivity().findViewById(R.id.rlFunctionBar_Title).setBackground(getResources().getDrawable(R.drawable.bp_user_name_btn_transparency100));
                }
                break;
            case R.id.ibFunctionBar_Update:
                // A manual sync is ignored while the user list overlay is open, because the chosen
                // user is not final yet.
                if (!getActivity().findViewById(R.id.flNormal_Animat).isShown()) {
                    Log.d(LOG_TAG, "#D BP01Main - Update by manual");
                    Run_Update();
                } else {
                    Log.d(LOG_TAG, "#D BP01Main - User is switching");
                }
                break;

            case R.id.flNormal_Animat:
                ShowUserList(mUserID, false);
                break;
            case R.id.flNormal_DayNight:
                ShowDayNightList(false);
                break;

            case R.id.ibToolsBar_Alarm:
                requestIntent.putExtra(MainActivity.MSG_INTERACTION_REQUEST_CODE, MainActivity.CODE_CLOSE_MENU);
                LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);

                // Only one Alarm page is added; later taps while it exists do nothing apart from
                // closing the menu.
                if (getFragmentManager().findFragmentByTag(Alarm.NAME) == null) { // Limit one page.
                    FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
                    tTransaction.add(R.id.flPASESA_Main, new Alarm(), Alarm.NAME);
                    tTransaction.addToBackStack(null);
                    tTransaction.commit();
                }
                break;
            case R.id.ibToolsBar_Search: {
                TextView tvCustomTitle = new TextView(getActivity());
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvCustomTitle.setLayoutParams(lp);
                tvCustomTitle.setPadding(0, 25, 0, 25);
                tvCustomTitle.setGravity(Gravity.CENTER);
                tvCustomTitle.setTextColor(Color.parseColor("#000000"));
                tvCustomTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                tvCustomTitle.setText(getString(R.string.Dialog_Select_Start_Date));

                Calendar calendar_inst = Calendar.getInstance();
                // The date-set listener is left empty; the chosen date is read from the picker in
                // the custom positive button below.
                final DatePickerDialog date_picker_dlg = new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    }
                }, calendar_inst.get(Calendar.YEAR), calendar_inst.get(Calendar.MONTH), calendar_inst.get(Calendar.DAY_OF_MONTH));
                date_picker_dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Field_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the picked date in the shared fields. mMonth stays zero-based, as
                        // DatePicker returns it.
                        mYear = date_picker_dlg.getDatePicker().getYear();
                        mMonth = date_picker_dlg.getDatePicker().getMonth();
                        mDay = date_picker_dlg.getDatePicker().getDayOfMonth();

                        Calendar temp_calendar_inst = Calendar.getInstance();
                        if (mLayoutState == BP01Main.LAYOUT_STATE.NORMAL_CHART) {
                            // Builds local midnight of the picked day, for example the 5th at
                            // 00:00:00.
                            temp_calendar_inst.set(mYear, mMonth, mDay, 0, 0, 0);
                            long current_time = temp_calendar_inst.getTimeInMillis() / 1000;

                            // Subtracting MainActivity.BASE_TIME turns epoch seconds into the
                            // offset seconds stored in DATE_TIME, the reverse of the addition used
                            // when reading records.
                            long start_time = current_time - MainActivity.BASE_TIME;
                            // A count of zero from this start time shows a no-data dialog;
                            // otherwise the chart scrolls to the picked day.
                            if (mDCInst.GetDataCount(mUserID, -1, (int) start_time) == 0) {
                                new AlertDialog.Builder(getActivity())
                                        .setCustomTitle(null)
                                        .setMessage(getString(R.string.Dialog_No_data_in_Range))
                                        .setPositiveButton(getString(R.string.Field_OK), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                            } else {
                                if (mfragChart != null) {
                                    mfragChart.moveViewToXIndex(mYear, mMonth, mDay);
                                }
                            }
                        } else if (mLayoutState == BP01Main.LAYOUT_STATE.NORMAL_CALENDAR) {
                            // Prepare current time
                            long result_data = mDCInst.GetDataMax(mUserID, -1, "DATE_TIME", -1);
                            Calendar latest_calendar_inst = Calendar.getInstance();
                            if (result_data != 0) { // Has data
                                latest_calendar_inst.setTimeInMillis((MainActivity.BASE_TIME + result_data) * 1000L);
                            }
                            // Go to calendar
                            if (getChildFragmentManager().findFragmentByTag(CalendarView.NAME) == null) {
                                FragmentTransaction tTransaction = getChildFragmentManager().beginTransaction();
                                CalendarView calendar_view = new CalendarView();
                                calendar_view.UpdateDate(mUserID, mYear, mMonth);
                                tTransaction.add(R.id.rlNormal_DisplayCalendar, calendar_view, CalendarView.NAME);
                                tTransaction.commit();
                            } else {
                                ((CalendarView) getChildFragmentManager().findFragmentByTag(CalendarView.NAME)).UpdateDate(mUserID, mYear, mMonth);
                                ((CalendarView) getChildFragmentManager().findFragmentByTag(CalendarView.NAME)).UpdateView();
                            }
                        }
                    }
                });
                // A null label is passed for the negative button.
                date_picker_dlg.setButton(DialogInterface.BUTTON_NEGATIVE, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Limits the picker to today and earlier.
                date_picker_dlg.getDatePicker().setMaxDate(new Date().getTime());
                date_picker_dlg.setCustomTitle(tvCustomTitle);
                date_picker_dlg.setTitle(getString(R.string.Dialog_Select_Start_Date));
                date_picker_dlg.show();
            }
            break;
            case R.id.ibToolsBar_Calendar:
                SwitchDisplayMode();
                break;
            case R.id.ibToolsBar_History:
                requestIntent.putExtra(MainActivity.MSG_INTERACTION_REQUEST_CODE, MainActivity.CODE_CLOSE_MENU);
                LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);

                if (getFragmentManager().findFragmentByTag(History.NAME) == null) {
                    Bundle dataBundle = new Bundle();
                    dataBundle.putInt(BUNDLE_KEY_USER_ID, mUserID);
                    dataBundle.putBoolean(BUNDLE_KEY_INPUT, false);

                    Fragment fraHistory = new History();
                    fraHistory.setArguments(dataBundle);

                    FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
                    tTransaction.add(R.id.flPASESA_Main, fraHistory, History.NAME);
                    tTransaction.addToBackStack(null);
                    tTransaction.commit();
                }
                break;
            case R.id.ibToolsBar_Share:
                // mbSharing drops taps during the one second after a share starts, so one tap
                // makes one screenshot.
                if (!mbSharing) {
                    mbSharing = true;
                    String strFilePath = ScreenShot.snapShoot(getActivity());

                    // An empty path from snapShoot skips the share intent; the guard flag is still
                    // reset after one second.
                    if (strFilePath.compareTo("") != 0) {
                        ScreenShot.shareImage(getActivity(), strFilePath);
                    }

                    new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            mbSharing = false;
                        }
                    }, 1000);
                }
                break;
            default:
                Log.w(LOG_TAG, "#W un-Implement");
                break;
        }
    } // end of onClick

    @Override
    public void onDestroyView() {
        Log.i(LOG_TAG, "#I BP01Main::onDestroyView");
        // The chart child is removed with commitAllowingStateLoss so the removal also goes through
        // after the activity has saved its state.
        FragmentManager fm = getChildFragmentManager();
        Fragment fragTarget = fm.findFragmentByTag(ChartFragment.NAME);
        if (fragTarget != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragTarget);
            ft.commitAllowingStateLoss();
        }
        super.onDestroyView();
    } // end of onDestroyView

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "#I onPause");
        super.onPause();

        // UnloadResource stops the device and unregisters WatchDog. mbPause then makes the next
        // onStart skip the full set-up and keep the current layout.
        UnloadResource();
        mbPause = true;

        // Clears the busy state directly instead of calling SetBusy(false), so the delayed NFC
        // failure check is not scheduled while paused.
        if (mbBusying) {
            mbBusying = false;
            Log.i(LOG_TAG, "#I Stop busy!!");
            if (getFragmentManager().findFragmentByTag(SystemBusy.NAME) != null) {
                FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
                tTransaction.remove(getFragmentManager().findFragmentByTag(SystemBusy.NAME));
                tTransaction.commit();
            }

            if (mBusyTimer != null) {
                mBusyTimer.cancel();
            }
        }
    } // end of onPause

    @Override
    public void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "#I onStart() : mLayoutState = " + mLayoutState);
        // On a fresh start the layout is chosen in order. The default is welcome. Chart is used
        // when the device is set up or SP_KEY_HAS_BEEN_SET is true, which it is when the key is
        // missing. Selection is used only when neither holds and the user is logged in.
        if (!mbPause) {
            SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);
            mLayoutState = BP01Main.LAYOUT_STATE.WELCOME;
            if (mBP01Inst.IsSetup() || sp.getBoolean(SP_KEY_HAS_BEEN_SET, true)) {
                mLayoutState = BP01Main.LAYOUT_STATE.NORMAL_CHART;
            } else {
                if (Utils.isLogin(getActivity())) {
                    mLayoutState = BP01Main.LAYOUT_STATE.SELECTION;
                }
            }

            mAppState = BP01Main.APP_STATE.NORMAL;
            // Arguments carrying an NFC address force the NFC app state and the chart layout, so
            // LoadResource takes the NFC branch.
            Bundle bundle_arg = this.getArguments();
            if (bundle_arg != null) {
                Log.d(LOG_TAG, "#D NFC data got !!");
                mNFCData = bundle_arg.getString(MainActivity.BUNDLE_KEY_NFC_DATA);
                mAppState = BP01Main.APP_STATE.NFC;
                mLayoutState = BP01Main.LAYOUT_STATE.NORMAL_CHART;

                // Removing the key consumes the address; a later fresh start reads null from the
                // same bundle.
                bundle_arg.remove(MainActivity.BUNDLE_KEY_NFC_DATA);
            }
            // InitResource must come first because it creates the adapters and user names that
            // InitLayout attaches to the list views.
            InitResource();
            InitLayout();
        } else {
            mbPause = false;
        }

        // The chart child is reused by tag when it exists. A new one gets the DataCenter and a
        // back stack entry. Either way it is placed in the chart container with the current user.
        if (mLayoutState == BP01Main.LAYOUT_STATE.NORMAL_CHART) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            mfragChart = (ChartFragment) getChildFragmentManager().findFragmentByTag(ChartFragment.NAME);
            if (mfragChart == null) {
                mfragChart = new ChartFragment();
                mfragChart.setDataCenter(mDCInst);
                ft.addToBackStack(ChartFragment.NAME);
            }
            ft.replace(R.id.rlNormal_DisplayChart, mfragChart, ChartFragment.NAME);
            mfragChart.setUsrId(mUserID);
            ft.commit();
        } else if (mLayoutState == BP01Main.LAYOUT_STATE.NORMAL_CALENDAR) {
            if (getChildFragmentManager().findFragmentByTag(CalendarView.NAME) == null) {
                FragmentTransaction tTransaction = getChildFragmentManager().beginTransaction();
                CalendarView calendar_view = new CalendarView();
                calendar_view.UpdateDate(mUserID, mYear, mMonth);

                tTransaction.add(R.id.rlNormal_DisplayCalendar, calendar_view, CalendarView.NAME);
                tTransaction.commit();
            }
        }
    } // end of onStart

    @Override
    public void onResume() {
        super.onResume();
        // LoadResource powers on and scans before ShowLayout makes the chosen layout visible.
        LoadResource();
        ShowLayout(mLayoutState);
    } // end of onResume

    @Override
    public void OnDayNightClicked() {
        Log.d(LOG_TAG, "#D OnDayNightClicked() called");
        // The chart calls this; the list opens when hidden and closes when shown, and closing
        // rebuilds its rows.
        ShowDayNightList(mDayNightID, !getActivity().findViewById(R.id.flNormal_DayNight).isShown());
    } // end of OnDayNightClicked

    public void Back2Welcome() {
        mLayoutState = BP01Main.LAYOUT_STATE.WELCOME;
        ShowLayout(mLayoutState);
    } // end of Back2Welcome

    public boolean IsBLEConnected() {
        return mBP01Inst.IsConnected();
    } // end of IsBLEConnected

    public void CheckPassword() {
        Log.d(LOG_TAG, "#D BP01Main - Password checing +");
        // The guard stops a second check while one is pending. Setting APP_STATE.DOWNLOAD lets
        // WatchDog handle the DATA_PASSWORD_STATUS answer in its download chain.
        if (mCurrSyncStatus != BP01Main.SYNC_STATUS.PASSWORD_STATUS) {
            Log.d(LOG_TAG, "#D BP01Main - SYNC_STATUS");
            mAppState = BP01Main.APP_STATE.DOWNLOAD;
            mCurrSyncStatus = BP01Main.SYNC_STATUS.PASSWORD_STATUS;
            String active_password = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE)
                    .getString(SP_KEY_ACTIVE_CODE, null);
            Log.d(LOG_TAG, "#D Active password loaded");
            // Sends the stored code, waits 300 ms on the calling thread, then asks for the status.
            // The answer arrives later as EVENT_DATA_RECEIVE_COMPLETE, not as a return value.
            if (mBP01Inst.SetPassword(active_password.getBytes())) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mBP01Inst.GetPasswordStatus();
            }
        }
        Log.d(LOG_TAG, "#D BP01Main - Password checking -");
    } // end of CheckPassword

    public void ScanDevice() {
        // Scan results arrive in WatchDog as EVENT_BLE_DISCOVERED or EVENT_BLE_SCAN_TIMEOUT;
        // nothing is scanned while the device is powered off.
        if (mBP01Inst.IsPowerON()) {
            mBP01Inst.Scan();
        }
    } // end of ScanDevice

    public void SetNFCData(String nfcData) {
        mNFCData = nfcData;
    } // end of SetNFCData

    public void SetSetupState() {
        Log.i(LOG_TAG, "Enter setup state ...");
        // While SETUP is active, WatchDog forwards scan, discovery and disconnect events to
        // BP01Setup instead of running the normal sync. ExitSetupState restores the saved layout.
        mPreLayoutState = mLayoutState;
        mLayoutState = BP01Main.LAYOUT_STATE.SETUP;
    } // end of SetSetupState

    public void ExitSetupState() {
        Log.i(LOG_TAG, "Exit setup state ...");
        mLayoutState = mPreLayoutState;
        mPreLayoutState = BP01Main.LAYOUT_STATE.NONE;
    } // end of ExitSetupState

    public void menuEnterSetupState() {
        Log.i(LOG_TAG, "Enter setup state in menu ...");
        // MENU_SETUP makes WatchDog report connection and password status to Setup through ACK
        // broadcasts.
        mPreLayoutState = mLayoutState;
        mLayoutState = BP01Main.LAYOUT_STATE.MENU_SETUP;
    } // end of menuEnterSetupState

    public void menuExitSetupState() {
        Log.i(LOG_TAG, "Exit setup state in menu ...");
        mLayoutState = mPreLayoutState;
        mPreLayoutState = BP01Main.LAYOUT_STATE.NONE;
    } // end of menuExitSetupState

    public boolean menuGetPasswordStatus(String password) {
        boolean result = false;

        // Returns false without any broadcast when SetPassword fails. A false result from
        // GetPasswordStatus also broadcasts ACK_CONNECTION_ERROR to Setup, and the match result
        // itself comes later through WatchDog's MENU_SETUP branch.
        if (mBP01Inst.SetPassword(password.getBytes())) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            result = mBP01Inst.GetPasswordStatus();
            if (!result) {
                Intent requestIntent = new Intent(Setup.ACK_MSG_REQUEST_TO_DO);
                requestIntent.putExtra(Setup.ACK_REQUEST_CODE, Setup.ACK_CONNECTION_ERROR);
                LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
            }
        }

        return result;
    } // end of menuGetPasswordStatus

    public boolean menuSetNewPassword(String Old, String New) {
        boolean result = false;
        if (mBP01Inst.SetPassword(Old.getBytes())) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The old code is sent first, then after 300 ms the new one. The new code is stored
            // locally only when the device reports success, so the app and the device keep the
            // same code.
            result = mBP01Inst.SetNewPassword(New.getBytes());

            if (result) {
                SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);
                sp.edit().putString(SP_KEY_ACTIVE_CODE, New).commit();
            }
        }

        return result;
    } // end of menuSetNewPassword

    public void menuClearBLEParing() {
        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);
        // Writes the default code, clears the confirmed-code flag, saves the current paired
        // address as the previous one and sets the reset flag. The next password match then
        // compares addresses and may offer overwrite or merge.
        sp.edit().putString(SP_KEY_ACTIVE_CODE, "8888").commit();
        sp.edit().putBoolean(SP_KEY_ACTIVE_CODE_SET, false).commit();
        sp.edit().putString(SP_KEY_PREVIOUS_BLE_ADDR, mBP01Inst.GetPairedDevice()).commit();
        sp.edit().putBoolean(SP_KEY_RESET_BLE, true).commit();

        // The device is disconnected and mBLEAddr cleared before Rest, so the next normal scan
        // pairs with the first device whose name matches.
        mBP01Inst.Disconnect();
        mBLEAddr = null;
        mBP01Inst.Rest();
    } // end of menuClearBLEParing

    public void SwitchNormalLayout() {
        // Only the two normal layouts swap; other states are shown again unchanged.
        if (mLayoutState == BP01Main.LAYOUT_STATE.NORMAL_CHART) {
            mLayoutState = BP01Main.LAYOUT_STATE.NORMAL_CALENDAR;
        } else if (mLayoutState == BP01Main.LAYOUT_STATE.NORMAL_CALENDAR) {
            mLayoutState = BP01Main.LAYOUT_STATE.NORMAL_CHART;
        }
        ShowLayout(mLayoutState);
        UpdateDisplayInfo();
    } // end of SwitchNormalLayout

    public void RefreshUnit() {
        // Only an existing calendar child in calendar layout is told to redraw with the new unit.
        if (mLayoutState == BP01Main.LAYOUT_STATE.NORMAL_CALENDAR) {
            if (getChildFragmentManager().findFragmentByTag(CalendarView.NAME) != null) {
                ((CalendarView) getChildFragmentManager().findFragmentByTag(CalendarView.NAME)).RefreshUnit();
            }
        }
    } // end of RefreshUnit

    private void ChangeDayNightID(int dayNightID) {
        // Maps list position to the chart's time code: 0 day, 1 night, 2 all 24 hours. Other
        // values leave the chart unchanged, and the caller triggers refreshData.
        if (mfragChart == null) {
            Log.w(LOG_TAG, "#W mfragChart is null");
        } else {
            switch (dayNightID) {
                case 0: // Day
                    mfragChart.setTimeCode(Table_AVE1100.TimeCode.DAY);
                    break;
                case 1: // Night
                    mfragChart.setTimeCode(Table_AVE1100.TimeCode.NIGHT);
                    break;
                case 2: // Whole
                    mfragChart.setTimeCode(Table_AVE1100.TimeCode.ALL24HR);
                    break;
                default:
                    break;
            }
        }
    } // end of ChangeDayNightID

    private void CheckConnectionStatus() {
        // Runs on CheckConnectionTask's thread. The current status is saved so WatchDog can
        // restore it once the date-time answer marks the device ready.
        mPreSyncStatus = mCurrSyncStatus;
        mCurrSyncStatus = BP01Main.SYNC_STATUS.CONNECTION_STATUS;

        long elapsed_time = Calendar.getInstance().getTimeInMillis();

        mbBP01Ready = false; // Init
        // The date-time request is only a probe; any receive-complete while in CONNECTION_STATUS
        // and APP_STATE.DOWNLOAD sets mbBP01Ready.
        mBP01Inst.GetDateTime();

        // Spins until the flag turns true or 200 ms pass. An answer after 50 ms ends the wait
        // early; with no answer, step 2 sees false.
        while ((!mbBP01Ready) && (Calendar.getInstance().getTimeInMillis() - elapsed_time <= 200)) {
            // Wait up to 200ms for the device to answer
        }

        // Dialogs must be shown on the UI thread, so the next step is posted there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Run_Update_Check_Step2();
            }
        });
    } // end of CheckConnectionStatus

    private void DownloadData() {
        // The 5 s busy window covers the first user-info request; each later step restarts it.
        SetBusy(true, RECEIVE_PERIOD);
        mAppState = BP01Main.APP_STATE.DOWNLOAD;
        mCurrSyncStatus = BP01Main.SYNC_STATUS.USER_INFO;

        byte[] time_filter = GetTimeFilter();
        if (time_filter == null) {
            Log.i(LOG_TAG, "#I First time download");
        } else {
            // The filter is sent before any data request, 300 ms ahead, so the device returns only
            // records after the newest stored one.
            mBP01Inst.SetDateTimeFilter(time_filter);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i(LOG_TAG, "#I Not first time download");
        }

        // Start with the first user, the rest follow on each user info received
        mSyncUserID = BP01.ID_USER1;
        mBP01Inst.GetUserInfo(mSyncUserID);
    } // end of DownloadData

    private byte[] GetTimeFilter() {
        // Takes the newest DATE_TIME across all users (-1) and adds MainActivity.BASE_TIME to get
        // epoch seconds, which are then split into local calendar fields.
        long max_time = MainActivity.BASE_TIME + mDCInst.GetDataMax(-1, -1, "DATE_TIME", -1);
        Calendar calendar_inst = Calendar.getInstance();
        calendar_inst.setTimeInMillis(max_time * 1000);

        int year = calendar_inst.get(Calendar.YEAR);
        // Calendar months are zero-based, so 1 is added to send 1 to 12.
        int month = calendar_inst.get(Calendar.MONTH) + 1;
        int day_of_month = calendar_inst.get(Calendar.DAY_OF_MONTH);
        int hour = calendar_inst.get(Calendar.HOUR_OF_DAY);
        int min = calendar_inst.get(Calendar.MINUTE);
        int sec = calendar_inst.get(Calendar.SECOND);
        Log.i(LOG_TAG, String.format("#I Time Filter : %d/%d/%d %d:%d:%d", year, month, day_of_month, hour, min, sec));

        // Year little endian, then month, day, hour, minute and the second after the latest record
        byte[] time_filter = new byte[7];
        // The year goes low byte first, so a year value of 0x0ABC is sent as 0xBC then 0x0A.
        time_filter[0] = (byte) (year & 0xff);
        time_filter[1] = (byte) ((year & 0xff00) >> 8);
        time_filter[2] = (byte) (month & 0xff);
        time_filter[3] = (byte) (day_of_month & 0xff);
        time_filter[4] = (byte) (hour & 0xff);
        time_filter[5] = (byte) (min & 0xff);
        // One second is added to move past the newest stored record; a seconds value of 59 is sent
        // as 60, with no carry into the minute.
        time_filter[6] = (byte) ((sec + 1) & 0xff);
        return time_filter;
    } // end of GetTimeFilter

    private long GetTime(byte[] data) {
        byte[] tempBuffer = new byte[4];
        tempBuffer[0] = 0;
        // Copies the four time bytes at offset 11 of a measurement record into a scratch buffer.
        System.arraycopy(data, 11, tempBuffer, 0, 4);

        // Reads the bytes little endian, so 01 02 03 04 gives 0x04030201, and the result is that
        // offset plus BASE_TIME in epoch seconds.
        long time_value = tempBuffer[0] & 0xff;
        time_value += (tempBuffer[3] & 0xff) << 24;
        time_value += (tempBuffer[2] & 0xff) << 16;
        time_value += (tempBuffer[1] & 0xff) << 8;
        return MainActivity.BASE_TIME + time_value;
    } // end of GetTime

    private String GetUserInfo(byte[] user_info) {
        String str_user_info = "";
        // Bytes 0 and 1 are a little-endian year, and bytes 2 and 3 month and day. A year of 0
        // returns an empty string, which is stored as the user's birthday.
        int year = user_info[0] & 0xff;
        year += (user_info[1] & 0xff) << 8;
        if (year != 0) {
            str_user_info = String.format("%d/%d/%d", year, user_info[2], user_info[3]);
        }
        return str_user_info;
    } // end of GetUserInfo

    private void Share2WeChat() {
        // Obtain today's time from 00 to 24 for sharing
        Calendar today_calendar_inst = Calendar.getInstance();
        // Setting AM_PM together with HOUR gives today's 00:00:00, and the second setting gives
        // 23:59:59, both as epoch seconds.
        today_calendar_inst.set(Calendar.AM_PM, Calendar.AM);
        today_calendar_inst.set(Calendar.HOUR, 0);
        today_calendar_inst.set(Calendar.MINUTE, 0);
        today_calendar_inst.set(Calendar.SECOND, 0);
        long today_time_sec_min = today_calendar_inst.getTimeInMillis() / 1000;
        today_calendar_inst.set(Calendar.AM_PM, Calendar.PM);
        today_calendar_inst.set(Calendar.HOUR, 23);
        today_calendar_inst.set(Calendar.MINUTE, 59);
        today_calendar_inst.set(Calendar.SECOND, 59);
        long today_time_sec_max = today_calendar_inst.getTimeInMillis() / 1000;

        // Get data and format it
        long max_time = 0;
        String share_string = "";
        String top_of_to_wechat_message, down_of_to_wechat_message, tmp_string, sys_msg, dia_msg;
        boolean bOverflow = false;
        final int MAX_ARRAY_SIZE = 1024;

        // Obtain the max time for writing back to sp latter
        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);

        // Walks all records from the last row backward. The loop ends when moveToPrevious fails or
        // the text would grow past the limit.
        Cursor data_sets = mDCInst.GetDataSets(-1, -1, -1);
        data_sets.moveToLast();
        do {
            long lastest_time_sec = data_sets.getLong(data_sets.getColumnIndex("DATE_TIME")) + MainActivity.BASE_TIME;
            // A record is shared only when it is from today, newer than the last shared time and
            // not marked deleted.
            if (lastest_time_sec >= today_time_sec_min && lastest_time_sec <= today_time_sec_max &&
                    lastest_time_sec > sp.getLong(BUNDLE_KEY_SHARE_TIME, 0) &&
                    data_sets.getLong(data_sets.getColumnIndex("DEL_FLAG")) == 0) { // Share a day data
                top_of_to_wechat_message = String.format("%s\n", ""); // Init
                // Adds 1 to the stored USERID before passing it to GetUserName, as Share2WeChat2
                // does with record byte 0.
                int user_id = data_sets.getInt(data_sets.getColumnIndex("USERID")) + 1;
                top_of_to_wechat_message = String.format("%s\n", mBPUtil.GetUserName(user_id));

                long sys = data_sets.getLong(data_sets.getColumnIndex("SYS"));
                long dia = data_sets.getLong(data_sets.getColumnIndex("DIA"));
                long pulse = data_sets.getLong(data_sets.getColumnIndex("PULSE"));
                long avi = data_sets.getLong(data_sets.getColumnIndex("AVI"));
                long api = data_sets.getLong(data_sets.getColumnIndex("API"));

                Calendar tmp_calendar_inst = Calendar.getInstance();
                tmp_calendar_inst.setTimeInMillis(lastest_time_sec * 1000);
                String time_string = String.format("%1$tH:%1$tM:%1$tS", tmp_calendar_inst);
                // The pressure unit saved under MainActivity.UNIT_PRESSURE selects the format; a
                // unit matching neither mmHg nor KPa gives a block with only the user name line.
                String strUnit = sp.getString(MainActivity.UNIT_PRESSURE, "mmHg");
                if (strUnit.equalsIgnoreCase("mmHg")) {
                    tmp_string = String.format("%d", sys);
                    sys_msg = getString(R.string.Field_SYS, tmp_string);
                    tmp_string = String.format("%d", dia);
                    dia_msg = getString(R.string.Field_DIA, tmp_string);
                    top_of_to_wechat_message = String.format("%s%s\n%s %s\n%s %s\n",
                            top_of_to_wechat_message,
                            time_string,
                            sys_msg, getString(R.string.Btn_select_mmHg),
                            dia_msg, getString(R.string.Btn_select_mmHg));
                } else if (strUnit.equalsIgnoreCase("KPa")) {
                    // Divides mmHg by 7.500617 to get kPa with one decimal, so 120 mmHg is shown
                    // as 16.0.
                    tmp_string = String.format("%.1f", sys / 7.500617f);
                    sys_msg = getString(R.string.Field_SYS, tmp_string);
                    tmp_string = String.format("%.1f", dia / 7.500617f);
                    dia_msg = getString(R.string.Field_DIA, tmp_string);
                    top_of_to_wechat_message = String.format("%s%s\n%s %s\n%s %s\n",
                            top_of_to_wechat_message,
                            time_string,
                            sys_msg, getString(R.string.Btn_select_Kpa),
                            dia_msg, getString(R.string.Btn_select_Kpa));
                }

                tmp_string = String.format("%d", pulse);
                String pulse_string = String.format(getActivity().getString(R.string.Field_Pulse), tmp_string);
                // API and AVI are divided by 10 with integer division, so a stored 125 is shown as
                // 12.
                tmp_string = String.format("%d", api / 10);
                String api_string = String.format(getActivity().getString(R.string.Field_API), tmp_string);
                tmp_string = String.format("%d", avi / 10);
                String avi_string = String.format(getActivity().getString(R.string.Field_AVI), tmp_string);
                down_of_to_wechat_message = String.format("%s\n%s\n%s",
                        pulse_string,
                        api_string,
                        avi_string);

                if (share_string.isEmpty()) {
                    share_string = String.format("%s", top_of_to_wechat_message + down_of_to_wechat_message);
                } else if (share_string.length() + top_of_to_wechat_message.length() + down_of_to_wechat_message.length() + 2 < MAX_ARRAY_SIZE) {
                    share_string = String.format("%s\n\n%s", share_string, top_of_to_wechat_message + down_of_to_wechat_message);
                } else {
                    bOverflow = true;
                }
                // max_time only grows. It stays 0 when nothing matched, in which case nothing is
                // shared and the last share time is not changed.
                if (lastest_time_sec > max_time) {
                    max_time = lastest_time_sec;
                }
            }
        } while (data_sets.moveToPrevious() && !bOverflow);

        data_sets.close();
        if (max_time != 0) {
            WeChatUtil wechat_util = new WeChatUtil();
            wechat_util.ShareText(share_string);
            Log.d(LOG_TAG, "Share content length : " + share_string.length());

            sp.edit().putLong(BUNDLE_KEY_SHARE_TIME, max_time).commit();
        }
    } // end of Share2WeChat
    private void Share2WeChat2() {
        BPUtil bpUtil = new BPUtil();
        String top_of_to_wechat_message, down_of_to_wechat_message, tmp_string, sys_msg, dia_msg, shareContent=""; // Init
        byte[] recordData;
        byte[] oneByte = new byte[1];
        byte[] twoByte = new byte[2];
        byte[] fourByte = new byte[4];
        long pulse, sys, dia, avi, api, time, maxTime=0;

        // Obtain the max time for writing back to sp latter
        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);

        // Each raw record holds the user at byte 0, SYS at 2–3, DIA at 4–5, pulse at 6, AVI at
        // 7–8, API at 9–10 and the time offset at 11–14, decoded with BPUtil.
        for (int i=0; i<mWechatShareList.size(); i++) {
            top_of_to_wechat_message = String.format("%s\n", ""); // Init

            recordData = mWechatShareList.get(i);
            System.arraycopy(recordData, 0, oneByte, 0, 1);
            top_of_to_wechat_message = String.format("%s\n", mBPUtil.GetUserName(bpUtil.Byte2Int(oneByte)+1));

            System.arraycopy(recordData, 2, twoByte, 0, 2);
            sys = bpUtil.Byte2Long(twoByte);

            System.arraycopy(recordData, 4, twoByte, 0, 2);
            dia = bpUtil.Byte2Long(twoByte);

            System.arraycopy(recordData, 6, oneByte, 0, 1);
            pulse = bpUtil.Byte2Int(oneByte);

            System.arraycopy(recordData, 7, twoByte, 0, 2);
            avi = bpUtil.Byte2Long(twoByte);

            System.arraycopy(recordData, 9, twoByte, 0, 2);
            api = bpUtil.Byte2Long(twoByte);

            System.arraycopy(recordData, 11, fourByte, 0, 4);
            // Adding BASE_TIME turns the stored offset into epoch seconds for the clock text and
            // for the saved share time.
            time = bpUtil.Byte2Long(fourByte) + MainActivity.BASE_TIME;
            if (time > maxTime) {
                maxTime = time;
            }

            Calendar tmp_calendar_inst = Calendar.getInstance();
            tmp_calendar_inst.setTimeInMillis(time * 1000);
            String time_string = String.format("%1$tH:%1$tM:%1$tS", tmp_calendar_inst);
            String strUnit = sp.getString(MainActivity.UNIT_PRESSURE, "mmHg");
            if (strUnit.equalsIgnoreCase("mmHg")) {
                tmp_string = String.format("%d", sys);
                sys_msg = getString(R.string.Field_SYS, tmp_string);
                tmp_string = String.format("%d", dia);
                dia_msg = getString(R.string.Field_DIA, tmp_string);
                top_of_to_wechat_message = String.format("%s%s\n%s %s\n%s %s\n",
                        top_of_to_wechat_message,
                        time_string,
                        sys_msg, getString(R.string.Btn_select_mmHg),
                        dia_msg, getString(R.string.Btn_select_mmHg));
            } else if (strUnit.equalsIgnoreCase("KPa")) {
                tmp_string = String.format("%.1f", sys / 7.500617f);
                sys_msg = getString(R.string.Field_SYS, tmp_string);
                tmp_string = String.format("%.1f", dia / 7.500617f);
                dia_msg = getString(R.string.Field_DIA, tmp_string);
                top_of_to_wechat_message = String.format("%s%s\n%s %s\n%s %s\n",
                        top_of_to_wechat_message,
                        time_string,
                        sys_msg, getString(R.string.Btn_select_Kpa),
                        dia_msg, getString(R.string.Btn_select_Kpa));
            }

            tmp_string = String.format("%d", pulse);
            String pulse_string = String.format(getActivity().getString(R.string.Field_Pulse), tmp_string);
            tmp_string = String.format("%d", api / 10);
            String api_string = String.format(getActivity().getString(R.string.Field_API), tmp_string);
            tmp_string = String.format("%d", avi / 10);
            String avi_string = String.format(getActivity().getString(R.string.Field_AVI), tmp_string);
            down_of_to_wechat_message = String.format("%s\n%s\n%s",
                    pulse_string,
                    api_string,
                    avi_string);

            final int MAX_ARRAY_SIZE = 1024;
            // Entries that would push the text past the 1024-character limit are left out while
            // the loop continues, and their times still count toward maxTime.
            if (shareContent.isEmpty()) {
                shareContent = String.format("%s", top_of_to_wechat_message + down_of_to_wechat_message);
            } else if (shareContent.length() + top_of_to_wechat_message.length() + down_of_to_wechat_message.length() + 2 < MAX_ARRAY_SIZE) {
                shareContent = String.format("%s\n\n%s", shareContent, top_of_to_wechat_message + down_of_to_wechat_message);
            }
        }

        WeChatUtil wechat_util = new WeChatUtil();
        wechat_util.ShareText(shareContent);
        Log.d(LOG_TAG, "Share content length : " + shareContent.length());

        // maxTime is written on every call, so an empty list stores 0 as the last share time.
        sp.edit().putLong(BUNDLE_KEY_SHARE_TIME, maxTime).commit();
    } // end of Share2WeChat2

    private void InitDatabase() {
        // Opens the database named after BP01System with its version, registers the measurement
        // table and creates the views for the arguments 0, 2 and -1.
        mDCInst = new DataCenter(getActivity(), BP01System.class.getSimpleName(), null, BP01System.DATA_BASE_VERSION);
        mAVETable = new Table_AVE1100();
        mDCInst.Init(mAVETable);

        // Table view
        mDCInst.CreateView(0);
        mDCInst.CreateView(2);
        mDCInst.CreateView(-1);
    } // end of InitDatabase

    private void InitLayout() {
        // Tool bar, begin
        mibAlarm = (ImageButton) getActivity().findViewById(R.id.ibToolsBar_Alarm);
        mibAlarm.setOnClickListener(this);
        mibCalendar = (ImageButton) getActivity().findViewById(R.id.ibToolsBar_Calendar);
        mibCalendar.setOnClickListener(this);
        mibHistory = (ImageButton) getActivity().findViewById(R.id.ibToolsBar_History);
        mibHistory.setOnClickListener(this);
        mibSearch = (ImageButton) getActivity().findViewById(R.id.ibToolsBar_Search);
        mibSearch.setOnClickListener(this);
        mibShare = (ImageButton) getActivity().findViewById(R.id.ibToolsBar_Share);
        mibShare.setOnClickListener(this);
        // Tool bar, end

        // Selection layout, begin
        getActivity().findViewById(R.id.ibSelection_Back).setOnClickListener(this);
        getActivity().findViewById(R.id.rlSelection_Option1).setOnClickListener(this);
        getActivity().findViewById(R.id.rlSelection_Option2).setOnClickListener(this);
        getActivity().findViewById(R.id.btnOption1_BLESetup).setOnClickListener(this);
        getActivity().findViewById(R.id.btnOption2_DataInput).setOnClickListener(this);
        // Selection layout, end

        getActivity().findViewById(R.id.btnToolsBar_UseApp).setOnClickListener(this);
        getActivity().findViewById(R.id.btnToolsBar_Login).setOnClickListener(this);
        ((TextView) getActivity().findViewById(R.id.tvWelcome_Message1)).setText(getActivity().getString(R.string.Welcome_screen_title));
        ((TextView) getActivity().findViewById(R.id.tvWelcome_Message2)).setText(getActivity().getString(R.string.Welcome_screen_title_desc));

        getActivity().findViewById(R.id.flNormal_Animat).setOnClickListener(this);
        getActivity().findViewById(R.id.ibFunctionBar_Menu).setOnClickListener(this);
        getActivity().findViewById(R.id.ibFunctionBar_Update).setOnClickListener(this);
        getActivity().findViewById(R.id.tvTitle_UserName).setOnClickListener(this);
        getActivity().findViewById(R.id.ibTitle_Arrow).setOnClickListener(this);
        getActivity().findViewById(R.id.ivTitle_User).setOnClickListener(this);

        mlvUserList = (ListView) getActivity().findViewById(R.id.lvAnimat_UserIDList);
        mlvUserList.setDividerHeight(2);
        // The adapter attached here is the one InitResource created; SetUserList later changes its
        // backing list in place.
        mlvUserList.setAdapter(mUserAdapter);
        mlvUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position becomes the selected user. Closing the list then updates the
                // title, icon and chart through ShowUserList.
                mUserID = position;
                ShowUserList(mUserID, false);
            }
        });

        mlvDayNightList = (ListView) getActivity().findViewById(R.id.lvDayNightList_DayNightList);
        mlvDayNightList.setDividerHeight(2);
        mlvDayNightList.setAdapter(mDayNightAdapter);
        mlvDayNightList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap stores the new filter and closes the list with fresh selection marks, then
                // applies the time code and reloads the chart when one exists.
                mDayNightID = position;
                ShowDayNightList(mDayNightID, false);
                if (mfragChart != null) {
                    ChangeDayNightID(mDayNightID);
                    mfragChart.refreshData();
                }
            }
        });
        getActivity().findViewById(R.id.flNormal_DayNight).setOnClickListener(this);
    } // end of InitLayout

    private void InitResource() {
        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);
        // Loaded before any sync so Run_Update_Check_Step2 respects the user's earlier choice to
        // hide the step-2 dialog.
        mbShowStep2Dialog = sp.getBoolean(SP_KEY_SHOW_STEP2_DIALOG, true);

        mBP01Inst.EnableKeepAlive(true);

        Calendar calendar_inst = Calendar.getInstance();
        // Starts the shared date fields at today; the calendar and date picker use them.
        mYear = calendar_inst.get(Calendar.YEAR);
        mMonth = calendar_inst.get(Calendar.MONTH);
        mDay = calendar_inst.get(Calendar.DAY_OF_MONTH);

        InitDatabase();
        mUserList = new ArrayList<Map<String, Object>>();
        mUserAdapter = new SimpleAdapter(getActivity(), mUserList, R.layout.list_style_user, new String[]{"item_name", "item_img"}, new int[]{R.id.tvUserName, R.id.ivSelectedImg});

        mDayNightList = new ArrayList<Map<String, Object>>();
        mDayNightAdapter = new SimpleAdapter(getActivity(), mDayNightList, R.layout.list_style_daynight,
                new String[]{"item_icon", "item_name", "item_img"},
                new int[]{R.id.ivDayNight, R.id.tvDayNight, R.id.ivSelectedImg});

        SetDayNightList(mDayNightID);

        UpdateUserList();
    } // end of InitResource

    private void LoadResource() {
        // Registration and power-on happen together only while the device is off, matching
        // UnloadResource, so WatchDog is not registered twice.
        if (!mBP01Inst.IsPowerON()) {
            IntentFilter watchdog_intent_filter = new IntentFilter(BP01.EVENT_BLE_CONNECTED);
            watchdog_intent_filter.addAction(BP01.EVENT_BLE_DATA_AVAILABLE);
            watchdog_intent_filter.addAction(BP01.EVENT_BLE_DISCONNECTED);
            watchdog_intent_filter.addAction(BP01.EVENT_BLE_DISCOVERED);
            watchdog_intent_filter.addAction(BP01.EVENT_BLE_SCAN_TIMEOUT);
            watchdog_intent_filter.addAction(BP01.EVENT_BLE_SERVICES_DISCOVERED);
            watchdog_intent_filter.addAction(BP01.EVENT_DATA_RECEIVE_COMPLETE);
            watchdog_intent_filter.addAction(MSG_REQUEST_TO_DO);

            LocalBroadcastManager.getInstance(BP01System.GetInstance()).registerReceiver(mWatchDog, watchdog_intent_filter);
            mBP01Inst.PowerON(true);
            Log.d(LOG_TAG, String.format("#D BP01Main - PowerON(%s) / %d", mBP01Inst.IsPowerON(), mBP01Inst.hashCode()));
        }

        // In the chart layout the chart child is attached, and then the scan target is chosen from
        // the NFC address or the paired device.
        if (mLayoutState == BP01Main.LAYOUT_STATE.NORMAL_CHART) {
            Log.i(LOG_TAG, "#I Show ChartFragment");
            FragmentManager fm = getChildFragmentManager();
            mfragChart = (ChartFragment) fm.findFragmentByTag(ChartFragment.NAME);
            FragmentTransaction ft = fm.beginTransaction();
            if (mfragChart == null) {
                mfragChart = new ChartFragment();
                mfragChart.setDataCenter(mDCInst);
                ft.addToBackStack(ChartFragment.NAME);
            }
            ft.replace(R.id.rlNormal_DisplayChart, mfragChart, ChartFragment.NAME);
            mfragChart.setUsrId(mUserID);
            ft.commit();

            if (mNFCData != null) {
                if (!mBP01Inst.IsBluetoothOn()) { // Bluetooth is off
                    mBP01Inst.EnableBluetooth(true);
                }
                Log.d(LOG_TAG, "#D NFC Case, starting...");
                // The NFC path uses the 12 s scan timeout and sets mbNFCBusy, so when the busy
                // state ends SetBusy checks 3 s later whether a connection formed.
                SetBusy(true, SCAN_PERIOD);
                mbNFCBusy = true;
                // A tag for the already-paired device rescans for its address. A different address
                // asks whether to switch devices.
                if (mNFCData.equals(mBP01Inst.GetPairedDevice())) {
                    Log.d(LOG_TAG, "#D NFC Case, same device...");
                    mBLEAddr = mNFCData;
                    mNFCData = null;
                    ScanDevice();
                } else {
                    Log.d(LOG_TAG, "#D NFC Case, switch ?...");
                    SwitchDevice(mNFCData);
                }
            } else {
                Log.d(LOG_TAG, "#D Normal Case, starting...");
                // Without a set-up device mBLEAddr stays null and no scan starts here.
                mBLEAddr = null; // Init
                if (mBP01Inst.IsSetup()) {
                    mBLEAddr = mBP01Inst.GetPairedDevice();
                    ScanDevice();
                }
            }
        }
    } // end of LoadResource

    private void LoadUserName() {
        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);
        // The loop fills index i-1 from the saved USERi_NAME; an empty saved name falls back to
        // the default user string.
        for (int i = 1; i <= 4; i++) {
            if (i == 1) {
                userItem[0] = sp.getString("USER1_NAME", "");
                if (userItem[0].isEmpty()) {
                    userItem[0] = getString(R.string.Dialog_User1);
                }
            } else if (i == 2) {
                userItem[1] = sp.getString("USER2_NAME", "");
                if (userItem[1].isEmpty()) {
                    userItem[1] = getString(R.string.Dialog_User2);
                }
            } else if (i == 3) {
                userItem[2] = sp.getString("USER3_NAME", "");
                if (userItem[2].isEmpty()) {
                    userItem[2] = getString(R.string.Dialog_User3);
                }
            } else if (i == 4) {
                userItem[3] = sp.getString("USER4_NAME", "");
                if (userItem[3].isEmpty()) {
                    userItem[3] = getString(R.string.Dialog_User4);
                }
            }
        }
    } // end of LoadUserName

    private void Run_Update() {
        // With Bluetooth off the user is asked first; otherwise the connection probe runs on a
        // worker thread because it blocks for up to 200 ms.
        if (!mBP01Inst.IsBluetoothOn()) {
            Run_Update_Check_Step1();
        } else {
            new CheckConnectionTask().start();
        }
    } // end of Run_Update

    private void Run_Update_Check_Step1() {
        // The dialog is built once and shown again on later calls, unless it is already on screen.
        if (mStep1Dlg == null) {
            mStep1Dlg = new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.Dialog_Bluetooth_Off_desc))
                    .setNegativeButton(getString(R.string.Btn_select_No), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton(getString(R.string.Btn_select_Yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mBP01Inst.EnableBluetooth(true);
                            // Enabling Bluetooth is followed at once by the connection probe,
                            // which posts step 2 or the failure dialog when it finishes.
                            Toast.makeText(getActivity(), String.format(getString(R.string.Toast_Bluetooth_on_desc), "120"), Toast.LENGTH_SHORT).show();
                            new CheckConnectionTask().start();
                        }
                    })
                    .show();
        } else {
            if (!mStep1Dlg.isShowing()) {
                mStep1Dlg.show();
            }
        }
    } // end of Run_Update_Check_Step1

    private void Run_Update_Check_Step2() {
        // The hint dialog appears only when it is enabled and the probe found the device not
        // ready. With the dialog disabled or the device ready, step 3 runs directly.
        if (mbShowStep2Dialog && !mbBP01Ready) {
            if (mStep2Dlg == null) {
                View checkbox_view = View.inflate(getActivity(), R.layout.step2_dialog_layout, null);
                CheckBox checkBox = (CheckBox) checkbox_view.findViewById(R.id.cbDialog_CheckOption);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Any change of the checkbox, checked or unchecked, turns the dialog off
                        // and saves that choice.
                        mbShowStep2Dialog = false;

                        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);
                        sp.edit().putBoolean(SP_KEY_SHOW_STEP2_DIALOG, mbShowStep2Dialog).commit();
                    }
                });
                LayoutInflater.from(getActivity()).inflate(R.layout.step2_dialog_layout, null);
                mStep2Dlg = new AlertDialog.Builder(getActivity())
                        .setCustomTitle(null)
                        .setView(checkbox_view)
                        .setMessage(getString(R.string.Dialog_Bluetooth_on_desc))
                        .setPositiveButton(getString(R.string.Field_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Run_Update_Check_Step3();
                            }
                        })
                        .show();
            } else {
                if (!mStep2Dlg.isShowing()) {
                    mStep2Dlg.show();
                }
            }
        } else {
            Run_Update_Check_Step3();
        }
    } // end of Run_Update_Check_Step2

    private void Run_Update_Check_Step3() {
        // A ready device gets a 5 s busy window and the password check. Otherwise the Bluetooth
        // failure dialog shows and no sync starts.
        if (mbBP01Ready) {
            SetBusy(true, RECEIVE_PERIOD);
            CheckPassword();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setCustomTitle(null)
                    .setMessage(getString(R.string.Dialog_Bluetooth_off_fail_desc))
                    .setPositiveButton(getString(R.string.Field_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    } // end of Run_Update_Check_Step3

    private void SetBusy(boolean flag_on, int timeout) {
        if (flag_on) {
            // While already busy, the timeout is restarted with the new length. Starting at 5000
            // ms and calling again after 4 s with 3000 ends the busy state 7 s after the start.
            // mBusyTimer is not null here, because mbBusying is only set together with a new
            // Timer.
            if (mbBusying) {
                Log.i(LOG_TAG, "#I Now is busy!!");

                // A cancelled Timer cannot take new tasks, so a fresh one is created for the next
                // timeout.
                mBusyTimer.cancel();
                mBusyTimer = new Timer();
                mBusyTimer.schedule(new BP01Main.BusyTimeoutTask(), timeout);
            } else {
                mbBusying = true;
                Log.i(LOG_TAG, "#I Start busy!!");
                // The SystemBusy overlay is added to the activity's main container only when not
                // already present.
                if (getFragmentManager().findFragmentByTag(SystemBusy.NAME) == null) {
                    FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
                    tTransaction.add(R.id.flPASESA_Main, new SystemBusy(), SystemBusy.NAME);
                    tTransaction.commit();
                }

                mBusyTimer = new Timer();
                mBusyTimer.schedule(new BP01Main.BusyTimeoutTask(), timeout);
            }
        } else {
            // Clearing removes the overlay and cancels the pending timeout; a second clear only
            // logs.
            if (mbBusying) {
                mbBusying = false;
                Log.i(LOG_TAG, "#I Stop busy!!");
                if (getFragmentManager().findFragmentByTag(SystemBusy.NAME) != null) {
                    FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
                    tTransaction.remove(getFragmentManager().findFragmentByTag(SystemBusy.NAME));
                    tTransaction.commit();
                }

                if (mBusyTimer != null) {
                    mBusyTimer.cancel();
                }
            } else {
                Log.i(LOG_TAG, "#I Now is not busy!!");
            }

            // After an NFC attempt, a check runs 3 s later on the main looper, and the failure
            // toast and dialog appear only if the device is still not connected.
            if (mbNFCBusy) {
                mbNFCBusy = false;
                new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        if (!mBP01Inst.IsConnected()) {
                            Toast.makeText(getActivity(), getString(R.string.Toast_NFC_touch_fail), Toast.LENGTH_SHORT).show();

                            new AlertDialog.Builder(getActivity())
                                    .setCustomTitle(null)
                                    .setMessage(getString(R.string.Dialog_Bluetooth_off_fail_desc))
                                    .setPositiveButton(getString(R.string.Field_OK), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                    }
                }, 3000);
            }
        }
    } // end of SetBusy

    private void SetDayNightList(int dayNightID) {
        // Rebuilds the three rows from scratch with localized labels, the day, night or all-day
        // icon, and the selected mark on dayNightID.
        mDayNightList.clear();
        dayNightItem[0] = getActivity().getString(R.string.Dialog_data_select_AM);
        dayNightItem[1] = getActivity().getString(R.string.Dialog_data_select_PM);
        dayNightItem[2] = getActivity().getString(R.string.Dialog_data_select_All);
        Map<String, Object> map;
        for (int i = 0; i < dayNightItem.length; i++) {
            map = new HashMap<String, Object>();
            int resInt = R.drawable.bp_all_day_icon_2;
            if (i == 0) {
                resInt = R.drawable.bp_day_icon_2;
            } else if (i == 1) {
                resInt = R.drawable.bp_night_icon_2;
            }
            map.put("item_icon", resInt);
            map.put("item_name", dayNightItem[i]);
            if (i == dayNightID) {
                map.put("item_img", R.drawable.bp_select_icon);
            } else {
                map.put("item_img", R.drawable.bp_items_bar);
            }
            mDayNightList.add(map);
        }
        mDayNightAdapter.notifyDataSetChanged();
    } // end of SetDayNightList

    private void SetUserList(int userID) {
        ((TextView) getActivity().findViewById(R.id.tvTitle_UserName)).setText(userItem[userID]);

        mUserList.clear();
        Map<String, Object> map;
        // One row per name; only the selected user's row gets the select icon.
        for (int i = 0; i < userItem.length; i++) {
            map = new HashMap<String, Object>();
            map.put("item_name", userItem[i]);
            if (i == userID) {
                map.put("item_img", R.drawable.bp_select_icon);
            } else {
                map.put("item_img", R.drawable.bp_items_bar);
            }
            mUserList.add(map);
        }
        mUserAdapter.notifyDataSetChanged();
    } // end of SetUserList

    @SuppressWarnings("deprecation")
    private void SetUserIcon(int userID) {
        ImageView ivUser = (ImageView) getActivity().findViewById(R.id.ivTitle_User);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // Uses the drawable whose id is userID past bp_user1; the themed getDrawable overload
            // is used above Lollipop.
            ivUser.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bp_user1 + userID, getActivity().getTheme()));
        } else {
            ivUser.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bp_user1 + userID));
        }
    } // end of SetUserIcon

    private void ShowDayNightList(boolean showFlag) {
        if (showFlag) {
            getActivity().findViewById(R.id.flNormal_DayNight).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.flNormal_DayNight).setVisibility(View.INVISIBLE);
        }
    } // end of ShowDayNightList

    private void ShowDayNightList(int dayNightID, boolean showFlag) {
        // The rows are rebuilt only when closing, so the selection mark matches the latest choice
        // next time the list opens.
        if (!showFlag) {
            SetDayNightList(dayNightID);
        }
        ShowDayNightList(showFlag);
    } // end of ShowDayNightList

    private void ShowClearDatabaseQueryDlg() {
        // Not cancelable, so the user must choose. Overwrite deletes all stored rows (-1) before
        // downloading, and merge downloads into the existing data.
        String message = String.format("%s", getString(R.string.Dialog_NFC_touch_Overwrite_desc));
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Btn_Overwrite), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Table_AVE1100 table_inst = new Table_AVE1100();
                        mDCInst.ExecSQL(table_inst.CMD_Remove(-1));
                        DownloadData();
                    }
                })
                .setNegativeButton(getString(R.string.Btn_Merge_data), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadData();
                    }
                })
                .show();
    } // end of ShowClearDatabaseQueryDlg

    private void ShowLayout(BP01Main.LAYOUT_STATE LayoutState) {
        // The field mLayoutState decides what shows, so callers set it first. SETUP, MENU_SETUP
        // and NONE leave visibility unchanged.
        if (mLayoutState == BP01Main.LAYOUT_STATE.NORMAL_CALENDAR || mLayoutState == BP01Main.LAYOUT_STATE.NORMAL_CHART) {
            // Both normal layouts make sure the device is powered on and refresh the user names
            // and title.
            if (!mBP01Inst.IsPowerON()) {
                mBP01Inst.PowerON(true);
                Log.d(LOG_TAG, String.format("#D BP01Main - PowerON(%s) / %d", mBP01Inst.IsPowerON(), mBP01Inst.hashCode()));
            }
            getActivity().findViewById(R.id.rlBP01Main_Welcome).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.rlBP01Main_Selection).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.rlBP01Main_Normal).setVisibility(View.VISIBLE);
            UpdateUserList();
        } else if (mLayoutState == BP01Main.LAYOUT_STATE.SELECTION) {
            getActivity().findViewById(R.id.rlBP01Main_Welcome).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.rlBP01Main_Selection).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.rlBP01Main_Normal).setVisibility(View.INVISIBLE);

            SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);
            // The first time a logged-in user reaches selection, the flag is saved and Bluetooth
            // setup is requested once.
            if (Utils.isLogin(getActivity()) && !sp.getBoolean(SP_KEY_HAS_BEEN_SET, false)) {
                sp.edit().putBoolean(SP_KEY_HAS_BEEN_SET, true).commit();
                Intent requestIntent = new Intent(MainActivity.MSG_INTERACTION_REQUEST);
                requestIntent.putExtra(MainActivity.MSG_INTERACTION_REQUEST_CODE, MainActivity.CODE_RUN_BLE_SETUP);
                LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
            }
        } else if (mLayoutState == BP01Main.LAYOUT_STATE.WELCOME) {
            getActivity().findViewById(R.id.rlBP01Main_Welcome).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.rlBP01Main_Selection).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.rlBP01Main_Normal).setVisibility(View.INVISIBLE);
        }
    } // end of ShowLayout

    private void ShowPasswordError() {
        new AlertDialog.Builder(getActivity())
                .setCustomTitle(null)
                .setMessage(getString(R.string.Data_Verify_Message_password_error))
                .setPositiveButton(getString(R.string.Field_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming the error reopens the password query with the message already
                        // in mPasswordAskMessage.
                        ShowPasswordQueryDlg();
                    }
                })
                .show();
    } // end of ShowPasswordError

    private void ShowPasswordQueryDlg() {
        // A new non-cancelable dialog is created unless one is visible. Its caller action
        // MSG_REQUEST_TO_DO routes the result back to WatchDog.
        if ((mCommInputDlg == null) || (!mCommInputDlg.isVisible())) {
            mCommInputDlg = new CommInputDlg();
            Bundle dialog_bundle = new Bundle();
            dialog_bundle.putString(CommInputDlg.DIALOG_MESSAGE, mPasswordAskMessage);
            dialog_bundle.putString(CommInputDlg.DIALOG_MESSAGE_CALLER, BP01Main.MSG_REQUEST_TO_DO);
            mCommInputDlg.setArguments(dialog_bundle);
            mCommInputDlg.setCancelable(false);
            mCommInputDlg.show(getFragmentManager(), CommInputDlg.NAME);
        }
    } // end of ShowPasswordQueryDlg

    private void ShowDataType(int idx) {
        // Logs the received data index only; no state changes.
        if (idx == BP01.DATA_DATE_TIME) {
            Log.d(LOG_TAG, "#W Data : Date Time");
        } else if (idx == BP01.DATA_MEASUREMENT) {
            Log.d(LOG_TAG, "#W Data : DATA_MEASUREMENT");
        } else if (idx == BP01.DATA_NEW_PASSWORD) {
            Log.d(LOG_TAG, "#W Data : DATA_NEW_PASSWORD");
        } else if (idx == BP01.DATA_PASSWORD) {
            Log.d(LOG_TAG, "#W Data : DATA_PASSWORD");
        } else if (idx == BP01.DATA_PASSWORD_STATUS) {
            Log.d(LOG_TAG, "#W Data : DATA_PASSWORD_STATUS");
        } else if (idx == BP01.DATA_USER1) {
            Log.d(LOG_TAG, "#W Data : DATA_USER1");
        } else if (idx == BP01.DATA_USER2) {
            Log.d(LOG_TAG, "#W Data : DATA_USER2");
        } else if (idx == BP01.DATA_USER3) {
            Log.d(LOG_TAG, "#W Data : DATA_USER3");
        } else if (idx == BP01.DATA_USER4) {
            Log.d(LOG_TAG, "#W Data : DATA_USER4");
        }
    } // end of ShowDataType

    private void ShowUserList(int userID, boolean showFlag) {
        // The menu button is disabled while the user list is open.
        getActivity().findViewById(R.id.ibFunctionBar_Menu).setClickable(!showFlag);

        if (showFlag) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                ((ImageButton) getActivity().findViewById(R.id.ibTitle_Arrow)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bp_up_arrow_w, getActivity().getTheme()));
            } else {
                ((ImageButton) getActivity().findViewById(R.id.ibTitle_Arrow)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bp_up_arrow_w));
            }

            getActivity().findViewById(R.id.flNormal_Animat).setVisibility(View.VISIBLE);
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                ((ImageButton) getActivity().findViewById(R.id.ibTitle_Arrow)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bp_down_arrow_w, getActivity().getTheme()));
                getActivity().findViewById(R.id.rlFunctionBar_Title).setBackground(getResources().getDrawable(R.drawable.bp_user_name_btn_transparency100, getActivity().getTheme()));
            } else {
                ((ImageButton) getActivity().findViewById(R.id.ibTitle_Arrow)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bp_down_arrow_w));
                getActivity().findViewById(R.id.rlFunctionBar_Title).setBackground(getResources().getDrawable(R.drawable.bp_user_name_btn_transparency100));
            }

            // Closing applies the selection: list marks, title, icon, then layout and chart data
            // through UpdateDisplayInfo.
            SetUserList(userID);
            SetUserIcon(userID);
            getActivity().findViewById(R.id.flNormal_Animat).setVisibility(View.INVISIBLE);
            UpdateDisplayInfo();
        }
    } // end of ShowUserList

    private void SwitchDevice(final String NFCData) {
        // With a device already set up, the user confirms the switch through a dialog that is
        // built once and shown again later; without one, the NFC address is scanned for directly.
        mBLEAddr = NFCData;
        if (mBP01Inst.IsSetup()) {
            if (mSwitchDeviceDlg == null) {
                mSwitchDeviceDlg = new AlertDialog.Builder(getActivity())
                        .setCustomTitle(null)
                        .setMessage(getString(R.string.Dialog_NFC_touch))
                        .setPositiveButton(getString(R.string.Btn_select_Yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // After 100 ms the same reset keys as menuClearBLEParing are
                                // written, so the next password match asks overwrite or merge when
                                // the address differs, and then a scan starts.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);
                                        sp.edit().putString(SP_KEY_ACTIVE_CODE, "8888").commit();
                                        sp.edit().putBoolean(SP_KEY_ACTIVE_CODE_SET, false).commit();
                                        sp.edit().putString(SP_KEY_PREVIOUS_BLE_ADDR, mBP01Inst.GetPairedDevice()).commit();
                                        sp.edit().putBoolean(SP_KEY_RESET_BLE, true).commit();
                                        Log.d(LOG_TAG, "#D NFC Case, change to....");
                                        mNFCData = null;
                                        mBP01Inst.SetDefaultAddr(mNFCData);
                                        ScanDevice();
                                    }
                                }, 100);
                            }
                        })
                        .setNegativeButton(getString(R.string.Btn_select_Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(LOG_TAG, "#D NFC Case, cancel....");
                                // Cancel goes back to the paired address and rescans; the toast
                                // reports the NFC attempt as failed.
                                mNFCData = null;
                                mBLEAddr = mBP01Inst.GetPairedDevice();
                                ScanDevice();
                                Toast.makeText(getActivity(), getString(R.string.Toast_NFC_touch_fail), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();
            } else {
                if (!mSwitchDeviceDlg.isShowing()) {
                    mSwitchDeviceDlg.show();
                }
            }
        } else {
            Log.d(LOG_TAG, "#D NFC Case, first");
            mNFCData = null;
            ScanDevice();
        }
    } // end of SwitchDevice

    private void SwitchDisplayMode() {
        // Entering the calendar hides the chart container, creates the calendar child if missing
        // and swaps the toolbar icon.
        if (mLayoutState == BP01Main.LAYOUT_STATE.NORMAL_CHART) {
            mLayoutState = BP01Main.LAYOUT_STATE.NORMAL_CALENDAR;
            getActivity().findViewById(R.id.rlNormal_DisplayChart).setVisibility(View.GONE);
            getActivity().findViewById(R.id.rlNormal_DisplayCalendar).setVisibility(View.VISIBLE);

            // Prepare current time
            Calendar calendar_inst = Calendar.getInstance();
            long result_data = mDCInst.GetDataMax(mUserID, -1, "DATE_TIME", -1);
            // A non-zero newest DATE_TIME value D moves the target month to the latest record at
            // (BASE_TIME + D) * 1000 ms; with no data, the current month is used.
            if (result_data != 0) { // Has data
                calendar_inst.setTimeInMillis((MainActivity.BASE_TIME + result_data) * 1000L);
            }
            // Go to calendar
            if (getChildFragmentManager().findFragmentByTag(CalendarView.NAME) == null) {
                FragmentTransaction tTransaction = getChildFragmentManager().beginTransaction();
                CalendarView calendar_view = new CalendarView();
                calendar_view.UpdateDate(mUserID, mYear, mMonth);

                tTransaction.add(R.id.rlNormal_DisplayCalendar, calendar_view, CalendarView.NAME);
                tTransaction.commit();
            }

            // Broadcasts the user and the zero-based month so listeners show the month of the
            // latest record.
            Intent msg_intent = new Intent(MSG_DATE_SELECTED);
            msg_intent.putExtra(BUNDLE_KEY_USER_ID, mUserID);
            msg_intent.putExtra(BUNDLE_KEY_YEAR, calendar_inst.get(Calendar.YEAR));
            msg_intent.putExtra(BUNDLE_KEY_MONTH_OF_YEAR, calendar_inst.get(Calendar.MONTH));
            LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(msg_intent);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                mibCalendar.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bp_calendar_v, getActivity().getTheme()));
            } else {
                mibCalendar.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bp_calendar_v));
            }
        } else if (mLayoutState == BP01Main.LAYOUT_STATE.NORMAL_CALENDAR) {
            mLayoutState = BP01Main.LAYOUT_STATE.NORMAL_CHART;
            getActivity().findViewById(R.id.rlNormal_DisplayChart).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.rlNormal_DisplayCalendar).setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                mibCalendar.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bp_calendar, getActivity().getTheme()));
            } else {
                mibCalendar.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bp_calendar));
            }
        }
    } // end of SwitchDisplayMode

    public void Switch2ChartLayout() {
        mLayoutState = BP01Main.LAYOUT_STATE.NORMAL_CHART;
        ShowLayout(mLayoutState);
        UpdateDisplayInfo();
    } // end of Switch2ChartLayout

    public void UpdateDisplayInfo() {
        // The chart is fetched again by tag, since the child manager may have replaced or removed
        // it since the field was set.
        mfragChart = (ChartFragment) getChildFragmentManager().findFragmentByTag(ChartFragment.NAME);
        ShowLayout(mLayoutState);
        if (mLayoutState == BP01Main.LAYOUT_STATE.NORMAL_CHART) {
            Log.d(LOG_TAG, "#D UpdateDisplayInfo() to ChartFragment");
            // A new chart gets the database, the current day/night filter and the user before it
            // is added with a back stack entry. An existing chart that is not visible is only
            // placed again.
            if (mfragChart == null) {
                mfragChart = new ChartFragment();
                mfragChart.setDataCenter(mDCInst);
                ChangeDayNightID(mDayNightID);
                mfragChart.setUsrId(mUserID);
                getChildFragmentManager().beginTransaction().replace(R.id.rlNormal_DisplayChart, mfragChart, ChartFragment.NAME).addToBackStack(ChartFragment.NAME).commit();
            } else {
                if (!mfragChart.isVisible()) {
                    getChildFragmentManager().beginTransaction().replace(R.id.rlNormal_DisplayChart, mfragChart, ChartFragment.NAME).commit();
                }
            }
        } else if (mLayoutState == BP01Main.LAYOUT_STATE.NORMAL_CALENDAR) {
            Log.d(LOG_TAG, "#D UpdateDisplayInfo() to CalendarView");
            if (getChildFragmentManager().findFragmentByTag(CalendarView.NAME) == null) {
                FragmentTransaction tTransaction = getChildFragmentManager().beginTransaction();
                CalendarView calendar_view = new CalendarView();
                calendar_view.UpdateDate(mUserID, mYear, mMonth);

                tTransaction.add(R.id.rlNormal_DisplayCalendar, calendar_view, CalendarView.NAME);
                tTransaction.commit();
            }

            // In calendar layout the user change is broadcast instead of pushed directly to the
            // calendar fragment.
            Intent msg_intent = new Intent(MSG_USER_CHANGED);
            msg_intent.putExtra(BUNDLE_KEY_USER_ID, mUserID);
            LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(msg_intent);
        }
        // Only a chart attached to this fragment is refreshed, so it reloads data for the current
        // user.
        if (mfragChart != null) {
            if (mfragChart.isAdded()) {
                mfragChart.setUsrId(mUserID);
                mfragChart.refreshData();
            }
        }
    } // end of UpdateDisplayInfo

    public void UpdateUserList() {
        LoadUserName();
        SetUserList(mUserID);
    } // end of UpdateUserList

    private void UnloadResource() {
        // Disconnect runs first in every case. Scan stop, power-off and unregistering run only
        // while powered on, matching LoadResource's registration.
        mBP01Inst.Disconnect();

        if (mBP01Inst.IsPowerON()) {
            mBP01Inst.StopScan();
            mBP01Inst.Disconnect();
            mBP01Inst.PowerON(false);
            LocalBroadcastManager.getInstance(BP01System.GetInstance()).unregisterReceiver(mWatchDog);
        }
        Log.d(LOG_TAG, String.format("#D BP01Main - PowerON(%s) / %d", mBP01Inst.IsPowerON(), mBP01Inst.hashCode()));
    } // end of UnloadResource

    // Auto share for WeChat
    private void StartingWeChatShare() {
        WeChatUtil wechat_util = new WeChatUtil();
        if (wechat_util.IsExistedWeChat()) {
            Log.d(LOG_TAG, "#D WeChat is existed");

            // Obtain today's time from 00 to 23
            Calendar today_calendar_inst = Calendar.getInstance();
            // HOUR, MINUTE and SECOND are zeroed to get the cut-off time; the cursor is then
            // walked from the newest record.
            today_calendar_inst.set(Calendar.HOUR, 0);
            today_calendar_inst.set(Calendar.MINUTE, 0);
            today_calendar_inst.set(Calendar.SECOND, 0);
            long today_time_sec = today_calendar_inst.getTimeInMillis() / 1000;

            Cursor data_sets = mDCInst.GetDataSets(-1, -1, -1);
            data_sets.moveToLast();
            for (int i = 0; i < data_sets.getCount(); i++) {
                long lastest_time_sec = data_sets.getLong(data_sets.getColumnIndex("DATE_TIME")) + MainActivity.BASE_TIME;
                // Rows come newest first, so the first row older than the cut-off ends the search.
                if (lastest_time_sec < today_time_sec) {
                    break;
                } else if (data_sets.getLong(data_sets.getColumnIndex("DEL_FLAG")) == 0) { // Added/Modified on the same day
                    SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);

                    // For the first non-deleted row at or after the cut-off, the choice dialog is
                    // shown unless the user asked not to see it again, in which case sharing
                    // starts directly; then the loop ends.
                    if (!sp.getBoolean(SP_KEY_AUTO_SHARE_DO_NOT_SHOW_AGAIN, false)) {
                        ArrayAdapter<String> bp_select_dialog_item_adapter = new ArrayAdapter<String>(getActivity(), R.layout.select_dialog_item);
                        bp_select_dialog_item_adapter.add(getString(R.string.Btn_select_share));
                        bp_select_dialog_item_adapter.add(getString(R.string.Btn_select_Cancel));
                        bp_select_dialog_item_adapter.add(getString(R.string.Btn_select_settings));

                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View auto_share_dlg_view = inflater.inflate(R.layout.autosharedlglayout, null);

                        CheckBox cbAutoShareCheck = (CheckBox) auto_share_dlg_view.findViewById(R.id.cbAutoShare_Check);
                        cbAutoShareCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);
                                sp.edit().putBoolean(SP_KEY_AUTO_SHARE_DO_NOT_SHOW_AGAIN, isChecked).commit();
                            }
                        });

                        ((ListView) auto_share_dlg_view.findViewById(R.id.lvAutoShare_OptionList)).setAdapter(bp_select_dialog_item_adapter);
                        ((ListView) auto_share_dlg_view.findViewById(R.id.lvAutoShare_OptionList)).setDividerHeight(0);
                        ((ListView) auto_share_dlg_view.findViewById(R.id.lvAutoShare_OptionList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if (position == 0) {
                                    Log.i(LOG_TAG, "Choice share !!");
                                    // Sharing only starts when an active network is connected;
                                    // otherwise a toast reports the missing connection.
                                    ConnectivityManager conn_mgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                                    if (conn_mgr.getActiveNetworkInfo() != null && conn_mgr.getActiveNetworkInfo().isConnected()) {
                                        Share2WeChat();
                                    } else {
                                        Toast.makeText(getActivity(), getString(R.string.Toast_service_internet_err), Toast.LENGTH_SHORT).show();
                                    }
                                } else if (position == 1) {
                                    Log.i(LOG_TAG, "Choice cancel !!");
                                } else if (position == 2) {
                                    Log.i(LOG_TAG, "Choice setting !!");

                                    Intent requestIntent = new Intent(MainActivity.MSG_INTERACTION_REQUEST);
                                    requestIntent.putExtra(MainActivity.MSG_INTERACTION_REQUEST_CODE, MainActivity.CODE_RUN_SHARE_SETTING);
                                    LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
                                }

                                // Any of the three choices closes the dialog.
                                mAutoShareDlg.dismiss();
                            }
                        });
                        AlertDialog.Builder auto_share_dlg = new AlertDialog.Builder(getActivity());
                        auto_share_dlg.setView(auto_share_dlg_view);
                        mAutoShareDlg = auto_share_dlg.show();
                    } else {
                        ConnectivityManager conn_mgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (conn_mgr.getActiveNetworkInfo() != null && conn_mgr.getActiveNetworkInfo().isConnected()) {
                            Share2WeChat();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.Toast_service_internet_err), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                } else {
                    continue;
                }
            }
            data_sets.close();
        }
    } // end of StartingWeChatShare
    private void StartingWeChatShare2() {
        WeChatUtil wechat_util = new WeChatUtil();
        if (wechat_util.IsExistedWeChat()) {
            Log.d(LOG_TAG, "#D WeChat is existed");

            SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);
            if (!sp.getBoolean(SP_KEY_AUTO_SHARE_DO_NOT_SHOW_AGAIN, false)) {
                Log.d(LOG_TAG, "#D Show share option");
                // If the dialog is already on screen, nothing happens, so repeated downloads do
                // not stack dialogs.
                if (mAutoShareDlg != null && mAutoShareDlg.isShowing()) {
                    Log.d(LOG_TAG, "#D Dialog is showing");
                } else {
                    // The dialog is built once and reused. Its share choice calls Share2WeChat2,
                    // which reads mWechatShareList when tapped and so uses the latest download.
                    if (mAutoShareDlg == null) {
                        ArrayAdapter<String> bp_select_dialog_item_adapter = new ArrayAdapter<String>(getActivity(), R.layout.select_dialog_item);
                        bp_select_dialog_item_adapter.add(getString(R.string.Btn_select_share));
                        bp_select_dialog_item_adapter.add(getString(R.string.Btn_select_Cancel));
                        bp_select_dialog_item_adapter.add(getString(R.string.Btn_select_settings));

                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View auto_share_dlg_view = inflater.inflate(R.layout.autosharedlglayout, null);

                        CheckBox cbAutoShareCheck = (CheckBox) auto_share_dlg_view.findViewById(R.id.cbAutoShare_Check);
                        cbAutoShareCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);
                                sp.edit().putBoolean(SP_KEY_AUTO_SHARE_DO_NOT_SHOW_AGAIN, isChecked).commit();
                            }
                        });

                        ((ListView) auto_share_dlg_view.findViewById(R.id.lvAutoShare_OptionList)).setAdapter(bp_select_dialog_item_adapter);
                        ((ListView) auto_share_dlg_view.findViewById(R.id.lvAutoShare_OptionList)).setDividerHeight(0);
                        ((ListView) auto_share_dlg_view.findViewById(R.id.lvAutoShare_OptionList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if (position == 0) {
                                    Log.i(LOG_TAG, "Choice share !!");
                                    ConnectivityManager conn_mgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                                    if (conn_mgr.getActiveNetworkInfo() != null && conn_mgr.getActiveNetworkInfo().isConnected()) {
                                        Share2WeChat2();
                                    } else {
                                        Toast.makeText(getActivity(), getString(R.string.Toast_service_internet_err), Toast.LENGTH_SHORT).show();
                                    }
                                } else if (position == 1) {
                                    Log.i(LOG_TAG, "Choice cancel !!");
                                } else if (position == 2) {
                                    Log.i(LOG_TAG, "Choice setting !!");
                                    Intent requestIntent = new Intent(MainActivity.MSG_INTERACTION_REQUEST);
                                    requestIntent.putExtra(MainActivity.MSG_INTERACTION_REQUEST_CODE, MainActivity.CODE_RUN_SHARE_SETTING);
                                    LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
                                }

                                mAutoShareDlg.dismiss();
                            }
                        });

                        AlertDialog.Builder auto_share_dlg = new AlertDialog.Builder(getActivity());
                        auto_share_dlg.setView(auto_share_dlg_view);
                        mAutoShareDlg = auto_share_dlg.show();
                    } else {
                        Log.d(LOG_TAG, "#D Dialog is not null");
                        mAutoShareDlg.show();
                    }
                }
            } else {
                // With do-not-show-again set, the list from the latest download is shared at once
                // if a network is connected.
                Log.d(LOG_TAG, "#D Share immediately");
                ConnectivityManager conn_mgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conn_mgr.getActiveNetworkInfo() != null && conn_mgr.getActiveNetworkInfo().isConnected()) {
                    Share2WeChat2();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.Toast_service_internet_err), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Log.d(LOG_TAG, "#D WeChat is not existed");
        }
    } // end of StartingWeChatShare2

    /**
     * Step of the download chain that WatchDog uses to read each EVENT_DATA_RECEIVE_COMPLETE.
     */
    enum SYNC_STATUS {
        NONE,
        CONNECTION_STATUS,
        MEASURE_DATA,
        PASSWORD_STATUS,
        USER_INFO
    }

    /**
     * DOWNLOAD is set by CheckPassword and DownloadData. WatchDog's receive-complete handling in
     * normal layouts acts only in this state.
     */
    enum APP_STATE {
        NONE,
        DOWNLOAD,
        NFC,
        NORMAL
    }

    /**
     * Decides both which views ShowLayout shows and which WatchDog branch handles device events.
     */
    enum LAYOUT_STATE {
        NONE,
        MENU_SETUP,
        NORMAL_CALENDAR,
        NORMAL_CHART,
        SELECTION,
        SETUP,
        WELCOME
    }

    /**
     * Runs on the Timer thread. Chart work and clearing the busy state are posted to the main
     * looper.
     */
    public class BusyTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.i(LOG_TAG, "#I Run busy timeout task - Data in : " + mbNewDataIn);
            // mbNewDataIn is set by a measurement download. Clearing it here means only the first
            // timeout after new data reloads the chart before the busy state ends.
            if (mbNewDataIn) {
                mbNewDataIn = false;
                new Handler(getActivity().getMainLooper()).post(new Runnable() { // Refresh the chart on the UI thread
                    public void run() {
                        if (mfragChart != null) {
                            mfragChart.refreshData();
                        }
                        SetBusy(false, 0);
                    }
                });
            } else {
                new Handler(getActivity().getMainLooper()).post(new Runnable() {
                    public void run() {
                        SetBusy(false, 0);
                    }
                });
            }
        }
    }

    /**
     * Runs CheckConnectionStatus off the UI thread, because it waits up to 200 ms for the device's
     * answer.
     */
    private class CheckConnectionTask extends Thread {
        public void run() {
            CheckConnectionStatus();
        }
    }

    /**
     * Receives device events and the password dialog result, then acts according to the current
     * layout state.
     */
    private class WatchDog extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            int idx;
            boolean isPasswordCorrecly = false;
            String bp_id = intent.getStringExtra(BP01.EXTRA_IDENTIFY_CODE);

            // Only broadcasts whose identify code equals this device instance's hashCode, as a
            // decimal string, are handled; all others are ignored.
            if (String.format("%d", mBP01Inst.hashCode()).equals(bp_id)) {
                Log.d(LOG_TAG, String.format("#D BP01Main - %s, %s/%d", intent.getAction(), mLayoutState.toString(), mBP01Inst.hashCode()));
                if (mLayoutState == BP01Main.LAYOUT_STATE.SETUP) {
                    Log.d(LOG_TAG, "#D BP01Main - Setup stage");
                    // In setup, scan timeout, services discovered and disconnect are forwarded to
                    // BP01Setup through its own action, with the ready flag kept in step.
                    if (BP01.EVENT_BLE_SCAN_TIMEOUT.equals(intent.getAction())) {
                        mbBP01Ready = false;
                        Intent requestIntent = new Intent(BP01Setup.MSG_REQUEST_TO_DO);
                        requestIntent.putExtra(BP01Setup.EXTRA_ACTION_BLE, BP01.EVENT_BLE_SCAN_TIMEOUT);
                        LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);

                    } else if (BP01.EVENT_BLE_DISCOVERED.equals(intent.getAction())) {
                        String addr = intent.getStringExtra(BP01.EXTRA_DATA_BLE_ADDR);
                        // Only a discovered device whose name matches BP01.BLE_NAME1 is paired.
                        if (BP01.BLE_NAME1.equalsIgnoreCase(mBP01Inst.GetBleName(addr))) {
                            mBLEAddr = addr;
                            mBP01Inst.Pairing(mBLEAddr);
                        }
                    } else if (BP01.EVENT_BLE_SERVICES_DISCOVERED.equals(intent.getAction())) {
                        mBP01Inst.ReStartKeepAliveTimer();
                        mCurrSyncStatus = BP01Main.SYNC_STATUS.USER_INFO;
                        mbBP01Ready = true;

                        // The database is opened here if InitResource has not created it yet, and
                        // the views are created again before BP01Setup is told services were
                        // found.
                        if (mDCInst == null) {
                            mDCInst = new DataCenter(getActivity(), BP01System.class.getSimpleName(), null, BP01System.DATA_BASE_VERSION);
                            mAVETable = new Table_AVE1100();
                            mDCInst.Init(mAVETable);
                        }
                        mDCInst.CreateView(0);
                        mDCInst.CreateView(2);
                        mDCInst.CreateView(-1);

                        Intent requestIntent = new Intent(BP01Setup.MSG_REQUEST_TO_DO);
                        requestIntent.putExtra(BP01Setup.EXTRA_ACTION_BLE, BP01.EVENT_BLE_SERVICES_DISCOVERED);
                        LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
                    } else if (BP01.EVENT_BLE_DISCONNECTED.equals(intent.getAction())) {
                        mbBP01Ready = false;
                        Intent requestIntent = new Intent(BP01Setup.MSG_REQUEST_TO_DO);
                        requestIntent.putExtra(BP01Setup.EXTRA_ACTION_BLE, BP01.EVENT_BLE_DISCONNECTED);
                        LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
                    }
                } else if (mLayoutState == BP01Main.LAYOUT_STATE.MENU_SETUP) {
                    if (BP01.EVENT_BLE_CONNECTED.equals(intent.getAction())) {
                        Intent requestIntent = new Intent(Setup.ACK_MSG_REQUEST_TO_DO);
                        requestIntent.putExtra(Setup.ACK_REQUEST_CODE, Setup.ACK_CONNECTION_SUCCESS);
                        LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
                    } else if (BP01.EVENT_BLE_DISCONNECTED.equals(intent.getAction())) {
                        Intent requestIntent = new Intent(Setup.ACK_MSG_REQUEST_TO_DO);
                        requestIntent.putExtra(Setup.ACK_REQUEST_CODE, Setup.ACK_CONNECTION_ERROR);
                        LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
                    } else if (BP01.EVENT_DATA_RECEIVE_COMPLETE.equals(intent.getAction())) {
                        idx = intent.getIntExtra(BP01.EXTRA_DATA_INDEX, -1);
                        ShowDataType(idx);

                        if (idx == BP01.DATA_PASSWORD_STATUS) {
                            // Bit 0 of the first status byte set means the code did not match:
                            // 0x01 reports a mismatch, while 0x00 and 0x02 report a match.
                            if ((mBP01Inst.GetData(idx)[0] & 0x01) > 0) {
                                isPasswordCorrecly = false;
                                Log.d(LOG_TAG, "#D Password status in menu setup, mismatch");
                            } else {
                                isPasswordCorrecly = true;
                                Log.d(LOG_TAG, "#D Password status in menu setup, match");
                            }

                            Intent requestIntent = new Intent(Setup.ACK_MSG_REQUEST_TO_DO);
                            requestIntent.putExtra(Setup.ACK_REQUEST_CODE, Setup.ACK_PASSWORD_STATUS);
                            requestIntent.putExtra(Setup.ACK_EXTRA_DATA, isPasswordCorrecly);
                            LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
                        }
                    }
                } else if (mLayoutState == BP01Main.LAYOUT_STATE.NORMAL_CALENDAR ||
                        mLayoutState == BP01Main.LAYOUT_STATE.NORMAL_CHART) {
                    Log.d(LOG_TAG, "#D BP01Main - Normal stage");
                    if (BP01.EVENT_BLE_CONNECTED.equals(intent.getAction())) {
                        if (BP01System.IsLogging() && mbShowToast) {
                            Toast.makeText(getActivity(), String.format("#D, Device is connected"), Toast.LENGTH_SHORT).show();
                        }
                    } else if (BP01.EVENT_BLE_DATA_AVAILABLE.equals(intent.getAction())) {
                        // Counts data-available events during the measurement transfer. Every 10th
                        // event, at 10, 20 and 30, the 5 s busy window starts again, so a long
                        // transfer keeps the overlay.
                        if (mCurrSyncStatus == BP01Main.SYNC_STATUS.MEASURE_DATA) {
                            mMeasurementCount++;
                            if (mMeasurementCount % 10 == 0) { // Every 10 items to received, reset timer when spent over RECEIVE_PERIOD
                                Log.i(LOG_TAG, "Reset timer");
                                SetBusy(true, RECEIVE_PERIOD);
                            }
                            Log.i(LOG_TAG, "Data count : " + mMeasurementCount);
                        }
                    } else if (BP01.EVENT_BLE_DISCONNECTED.equals(intent.getAction())) {
                        // A disconnect clears readiness and the busy state and starts a new scan,
                        // so the normal layout keeps trying to reconnect.
                        mbBP01Ready = false;
                        if (BP01System.IsLogging() && mbShowToast) {
                            Toast.makeText(getActivity(), String.format("#D, Device is disconnected"), Toast.LENGTH_SHORT).show();
                        }
                        SetBusy(false, RECEIVE_PERIOD);
                        mBP01Inst.Scan();
                    } else if (BP01.EVENT_BLE_DISCOVERED.equals(intent.getAction())) {
                        String addr = intent.getStringExtra(BP01.EXTRA_DATA_BLE_ADDR);
                        Log.i(LOG_TAG, String.format("#I %s/%s", addr, mBLEAddr));

                        // With no target address, the first device with a matching name is paired
                        // and given a 3 s busy window. With a target, only that exact address is
                        // paired.
                        if (mBLEAddr == null) {
                            if (BP01.BLE_NAME1.equalsIgnoreCase(mBP01Inst.GetBleName(addr))) {
                                mBLEAddr = addr;
                                mBP01Inst.Pairing(mBLEAddr);
                                SetBusy(true, CONNECTION_PERIOD);
                            }
                        } else if (addr.equals(mBLEAddr)) {
                            mBP01Inst.Pairing(mBLEAddr);
                        }
                    } else if (BP01.EVENT_BLE_SCAN_TIMEOUT.equals(intent.getAction())) {
                        // A scan timeout in a normal layout simply starts another scan.
                        mbBP01Ready = false;
                        mBP01Inst.Scan();
                    } else if (BP01.EVENT_BLE_SERVICES_DISCOVERED.equals(intent.getAction())) {
                        Log.i(LOG_TAG, "#I Service dsicovered");
                        // Once services are found the device counts as ready. Keep-alive restarts
                        // and the password check begins, which starts the download chain.
                        mbBP01Ready = true;
                        SetBusy(true, RECEIVE_PERIOD);
                        mBP01Inst.ReStartKeepAliveTimer();
                        mCurrSyncStatus = BP01Main.SYNC_STATUS.USER_INFO;
                        CheckPassword();
                    } else if (BP01.EVENT_DATA_RECEIVE_COMPLETE.equals(intent.getAction())) {
                        Log.d(LOG_TAG, String.format("#D BP01Main - App state : %s / Sync state : %s",
                                mAppState.toString(),
                                mCurrSyncStatus.toString()));
                        idx = intent.getIntExtra(BP01.EXTRA_DATA_INDEX, -1);
                        ShowDataType(idx);

                        if (mAppState == BP01Main.APP_STATE.DOWNLOAD) {
                            // The answer to CheckConnectionStatus's date-time probe: any data
                            // index marks the device ready and restores the saved status.
                            if (mCurrSyncStatus == BP01Main.SYNC_STATUS.CONNECTION_STATUS) { // Check connection status
                                mbBP01Ready = true;
                                mCurrSyncStatus = mPreSyncStatus;
                            } else if (mCurrSyncStatus == BP01Main.SYNC_STATUS.PASSWORD_STATUS) {
                                mCurrSyncStatus = mPreSyncStatus;
                                SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);
                                // On a mismatch the user is asked for the owner's code. If a code
                                // was confirmed before, the error dialog shows first.
                                if ((mBP01Inst.GetData(idx)[0] & 0x01) > 0) { // Active flag
                                    Log.d(LOG_TAG, "#D Password status, mismatch");

                                    mPasswordAskMessage = getString(R.string.Data_Verify_Message2_Ask_Owner);
                                    if (sp.getBoolean(SP_KEY_ACTIVE_CODE_SET, false)) {
                                        ShowPasswordError();
                                    } else {
                                        ShowPasswordQueryDlg();
                                    }
                                } else {
                                    Log.d(LOG_TAG, "#D Password status, match");

                                    // On a match with a confirmed code, a pending reset compares
                                    // the previous and current paired addresses: the same address
                                    // downloads directly, a different one asks overwrite or merge.
                                    // Without a reset the download starts. An unconfirmed code
                                    // asks for manual entry.
                                    if (sp.getBoolean(SP_KEY_ACTIVE_CODE_SET, false)) {
                                        if (sp.getBoolean(SP_KEY_RESET_BLE, false)) {
                                            sp.edit().putBoolean(SP_KEY_RESET_BLE, false).commit();
                                            if (sp.getString(SP_KEY_PREVIOUS_BLE_ADDR, "").equals(mBP01Inst.GetPairedDevice())) {
                                                DownloadData();
                                            } else {
                                                ShowClearDatabaseQueryDlg();
                                            }
                                        } else {
                                            DownloadData(); // Prestage : Get max date time
                                        }
                                    } else {
                                        mPasswordAskMessage = getString(R.string.Data_Verify_Message1_Search_In_Manual);
                                        ShowPasswordQueryDlg();
                                    }
                                }
                            } else if (mCurrSyncStatus == BP01Main.SYNC_STATUS.USER_INFO) {
                                Log.d(LOG_TAG, String.format("#D Download userinfo : %d", mSyncUserID));
                                // If the calendar is showing, the state is set to calendar first
                                // so SwitchDisplayMode flips back to the chart.
                                if (getActivity().findViewById(R.id.rlNormal_DisplayCalendar).isShown()) {
                                    mLayoutState = BP01Main.LAYOUT_STATE.NORMAL_CALENDAR;
                                    SwitchDisplayMode();
                                }
                                // Only user-data indices are accepted. The birthday key comes from
                                // mSyncUserID, not from idx, so it follows the chain order.
                                if (idx != -1 && BP01.DATA_USER1 <= idx && idx <= BP01.DATA_USER4) {
                                    byte[] birhtday_data = mBP01Inst.GetData(idx);

                                    SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);
                                    String user_key_word = null;
                                    switch (mSyncUserID) {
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
                                    sp.edit().putString(user_key_word, GetUserInfo(birhtday_data)).commit();

                                    // The chain runs user 1, 2, 3, 4 and then the measurement
                                    // request, with mMeasurementCount reset for the transfer.
                                    if (mSyncUserID == BP01.ID_USER4) {
                                        mCurrSyncStatus = BP01Main.SYNC_STATUS.MEASURE_DATA;
                                        mMeasurementCount = 0;
                                        mBP01Inst.GetMeasurement();
                                    } else {
                                        mSyncUserID++;
                                        mBP01Inst.GetUserInfo(mSyncUserID);
                                    }

                                    // Each step restarts the 5 s timeout directly, without
                                    // changing mbBusying or the overlay.
                                    if (mBusyTimer != null) { // Schedule new task
                                        mBusyTimer.cancel();
                                    }
                                    mBusyTimer = new Timer();
                                    mBusyTimer.schedule(new BP01Main.BusyTimeoutTask(), RECEIVE_PERIOD);
                                } else {
                                    Log.w(LOG_TAG, "Data index is exception : " + idx);
                                }
                            } else if (mCurrSyncStatus == BP01Main.SYNC_STATUS.MEASURE_DATA) {
                                Log.d(LOG_TAG, String.format("#D Download measurement data"));
                                if (idx != -1) {
                                    if (idx == BP01.DATA_MEASUREMENT) {
                                        mbNewDataIn = true;
                                        byte[] rawData;
                                        // The share list is rebuilt for each measurement download,
                                        // walking records from the last index down to 0.
                                        mWechatShareList.clear();
                                        for (int i = mBP01Inst.GetMeasurementDataCount() - 1; i >= 0; i--) {
                                            rawData = mBP01Inst.GetMeasurementData(i);
                                            byte[] tempBuffer = new byte[4];
                                            System.arraycopy(rawData, 11, tempBuffer, 0, 4);
                                            if (AppCall.IsLogging()) {
                                                long timeVal = 0;
                                                for (int b = 0; b < tempBuffer.length; b++) {
                                                    // The four time bytes are read little endian, so 10
                                                    // 0E 00 00 gives 3600, one hour after BASE_TIME.
                                                    timeVal += (tempBuffer[b] & 0xffL) << (8 * b);
                                                }
                                                Calendar calendar = Calendar.getInstance();
                                                calendar.setTimeInMillis((MainActivity.BASE_TIME + timeVal) * 1000);
                                                Log.d(LOG_TAG, String.format("#D %1$tY/%1$tm/%1$td  %1$Tp %1$tI:%1$tM:%1$tS", calendar));
                                            }
                                            // Today's records that are not marked deleted are kept
                                            // for sharing, whether or not they are already stored.
                                            if (mBPUtil.IsTodayTime(tempBuffer) && !mDCInst.IsDeleteData(tempBuffer)) {
                                                mWechatShareList.add(rawData);
                                            }
                                            // A record whose time bytes already exist is skipped,
                                            // so an overlapping download does not insert
                                            // duplicates.
                                            if (mDCInst.IsExistbyByte(tempBuffer)) {
                                                Log.w(LOG_TAG, "#W Data has been existed!" + i);
                                            } else {
                                                mDCInst.InsertData(mAVETable.GetTableName(), mAVETable.PackData(mBP01Inst.GetMeasurementData(i)));
                                            }
                                        }
                                        // Automatic sharing starts only when enabled in BPUtil and
                                        // at least one record from today was found.
                                        if (mBPUtil.IsShare2WeChat()) {
                                            Log.d(LOG_TAG, "#D Starting auto share");
                                            if (mWechatShareList.size() == 0) {
                                                Log.d(LOG_TAG, "#D WeChat share list is empty");
                                            } else {
                                                StartingWeChatShare2();
                                            }
                                        } else {
                                            Log.d(LOG_TAG, "#D Do not starting auto share");
                                        }
                                    }
                                }
                                // A zero delay ends the busy state at once. BusyTimeoutTask
                                // refreshes the chart first when new data came in. Any index in
                                // MEASURE_DATA, including -1, ends the busy state this way.
                                if (mBusyTimer != null) { // Finish the busy state right away
                                    mBusyTimer.cancel();
                                }
                                mBusyTimer = new Timer();
                                mBusyTimer.schedule(new BP01Main.BusyTimeoutTask(), 0);
                            }
                        }
                    }
                }
            } else {
                Log.d(LOG_TAG, "#D BP01Main - Others stage");
                // Reached only outside the setup and normal layouts. An OK from the password
                // dialog marks the code as confirmed and sends the stored SP_KEY_ACTIVE_CODE
                // again; any other result ends the busy state.
                if (MSG_REQUEST_TO_DO.equals(intent.getAction())) {
                    if (intent.getBooleanExtra(CommInputDlg.DIALOG_IS_OK, false)) {
                        Log.d(LOG_TAG, "#D BP01Main - Password input");
                        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Activity.MODE_PRIVATE);
                        sp.edit().putBoolean(SP_KEY_ACTIVE_CODE_SET, true).commit();
                        CheckPassword();
                    } else {
                        SetBusy(false, RECEIVE_PERIOD);
                    }
                }
            }
        } // end of onReceive
    } // end of class WatchDog
} // end of class BP01Main
