/*
 * Hosts the app's single full-screen screen: a main fragment in one frame, a lockable left drawer
 * whose menu fragment is added on first use, and page fragments stacked over the main one. Other
 * components steer it by sending local broadcasts that carry a request code. The inner receiver
 * maps each code to a drawer action, a call on the main fragment, a page transaction or a launch
 * of the web-service activity. Each start seeds default preferences and rebuilds the drawer setup,
 * and each resume adds the main fragment if it is absent, passing it any NFC address stashed in
 * the launching intent. The back key is resolved in a fixed priority order over whichever page or
 * panel is showing, ending with a press-twice-to-exit rule.
 */
package torvinor.apk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.Calendar;

import torvinor.apk.Charting.ChartFragment;
import torvinor.apk.Menu.About;
import torvinor.apk.Menu.Account;
import torvinor.apk.Menu.MainMenu;
import torvinor.apk.Menu.Setup;
import torvinor.apk.Menu.ShareSetting;
import torvinor.apk.Menu.TermsofService;
import torvinor.apk.Menu.Units;
import torvinor.apk.Menu.UserDefine;
import torvinor.apk.Menu.WebService.WSActivity;
import torvinor.apk.ToolBar.Alarm;
import torvinor.apk.ToolBar.History;
import torvinor.apk.Utils.ao_nfc.Ao_Nfc_Manager;

/**
 * Receiver registration is tied to onCreate and onDestroy, while preference defaults and the
 * drawer listener are redone in every onStart. The fields below are touched only on the main
 * thread, by lifecycle callbacks, key events and local broadcast delivery.
 */
public class MainActivity extends Activity
{
    // Macro define section.

    private final String LOG_TAG = "[MainActivity]";

    /**
     * Window in milliseconds for the second back press: a press 4000 ms after the first finds the
     * counter already reset to 0, so it only shows the toast again.
     */
    private final int INTERVAL_TIMEOUT = 4000;

    // Control code table, it define action which user request to execute.
    public static final int CODE_CLOSE_MENU    = 1;
    /**
     * Value 2. The next codes count up from it one at a time, so CODE_UPDATE_APP_STATUS is 3 and
     * CODE_UPDATE_DISPLAY_INFO is 7, which stays below the menu codes that start at 16.
     */
    public static final int CODE_OPEN_MENU     = 1 << 1;

    public static final int CODE_UPDATE_APP_STATUS = MainActivity.CODE_OPEN_MENU + 1;
    public static final int CODE_SWITCH_NORMAL_LAYOUT = MainActivity.CODE_UPDATE_APP_STATUS + 1;
    public static final int CODE_SWITCH_TO_CHART_LAYOUT = MainActivity.CODE_SWITCH_NORMAL_LAYOUT + 1;
    public static final int CODE_CHECK_PASSWORD = MainActivity.CODE_SWITCH_TO_CHART_LAYOUT + 1;
    public static final int CODE_UPDATE_DISPLAY_INFO = MainActivity.CODE_CHECK_PASSWORD + 1;

    /**
     * The menu codes are 16, 32, 64, then 48, 80, 112, 128, 144, 160, 176 and 192. Each must
     * differ from all the others and from 1 to 7 above, or the switch in RequestMonitor would not
     * compile.
     */
    public static final int CODE_RUN_USER_DEFINE = 1 << 4;
    public static final int CODE_RUN_UNITS = 1 << 5;
    public static final int CODE_RUN_TERMS_OF_SERVICE = 1 << 6;
    public static final int CODE_RUN_BACKUP_AND_RECOVERY = 48;
    public static final int CODE_RUN_ABOUT = 80;

    public static final int CODE_RUN_UPDATE_USER_NAME = 112;

    public static final int CODE_RUN_LOGIN = 128;

    public static final int CODE_RUN_BLE_SETUP = 144;

    public static final int CODE_RUN_SETUP = 160;
    public static final int CODE_RUN_EDITOR_ACCOUNT = 176;

    public static final int CODE_RUN_SHARE_SETTING = 192;

    // Interaction request table.
    public static final String MSG_INTERACTION_REQUEST = "torvinor.apk.interaction.request";
    public static final String MSG_INTERACTION_REQUEST_CODE = "torvinor.apk.interaction.request.code";

    // Unit keys of SharedPreferences.
    public static final String UNIT_HEIGHT = "UNIT_HEIGHT";
    public static final String UNIT_PRESSURE = "UNIT_PRESSURE";
    public static final String UNIT_WEIGHT = "UNIT_WEIGHT";

    // Pressure detector calendar setting.
    public static long BASE_TIME = 0;

    // Bundle key, it carry BLE remotedevice instance which connected from other thread(like: NFC).
    public static final String BUNDLE_KEY_BLE_CONNECTED = "BUNDLE_KEY_BLE_CONNECTED";

    // Bundle key, it carry data from NFC.
    public static final String BUNDLE_KEY_NFC_DATA = "BUNDLE_KEY_NFC_DATA";

    // User require touch again to trigger back event when press back that more than once.
    private int mPressBackCount = 0;

    // 'true' while the menu drawer is locked closed.
    private boolean mMenuLock = true;

    // Menu drawer layout.
    private DrawerLayout mdlMenuBox = null;

    /**
     * Frame holding BP01Main and every page that RequestMonitor pushes over it.
     */
    private FrameLayout mflPasesaMain = null;

    /**
     * Frame that receives the MainMenu fragment the first time the drawer changes state.
     */
    private FrameLayout mflPasesaMenu = null;

    // Menu box and dynamic intercept all request.
    private RequestMonitor mRequestMonitor = new RequestMonitor();

    /***
     * Initialize the main layouts and the menu drawer.
     * */
    private void InitLayout()
    {
        this.mflPasesaMain = (FrameLayout) findViewById(R.id.flPASESA_Main);
        this.mflPasesaMenu = (FrameLayout) findViewById(R.id.flPASESA_Menu);

        this.mdlMenuBox = (DrawerLayout) findViewById(R.id.dlMenuBox);
        // The drawer starts locked closed so the user cannot swipe it open; an openDrawer call,
        // such as the one for CODE_OPEN_MENU, still opens it.
        this.mdlMenuBox.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Installed again on every onStart; setDrawerListener keeps a single listener, so the
        // newest one replaces the previous one.
        this.mdlMenuBox.setDrawerListener(new android.support.v4.widget.DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerStateChanged(int newState)
            {
                // The menu fragment is created lazily on the first drawer state change, and the
                // tag check keeps later state changes from adding a second copy.
                if (getFragmentManager().findFragmentByTag(MainMenu.NAME) == null)
                {
                    FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
                    tTransaction.add(R.id.flPASESA_Menu, new MainMenu(), MainMenu.NAME);
                    tTransaction.commit();
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {

            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                // Once fully open, the drawer is unlocked so the user can swipe it closed, and
                // mMenuLock false tells onKeyDown that back should close the menu.
                mMenuLock = false;
                mdlMenuBox.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                // Re-locking only after an open keeps the flag and the lock mode in step; a close
                // that was not preceded by an open changes nothing.
                if (mMenuLock == false)
                {
                    mMenuLock = true;
                    mdlMenuBox.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }
        });
    }

    /**
     * Seeds preferences with defaults for missing keys and commits each write synchronously, so
     * values the user already chose survive every later onStart. It also recomputes BASE_TIME.
     */
    private void InitResource()
    {
        Calendar calendar_inst = Calendar.getInstance();
        // Month 0 is January, so this is midnight on 1 January 2000 in the device's time zone. set
        // leaves the millisecond field at its current value, and dividing by 1000 drops it, giving
        // whole seconds since the Unix epoch.
        calendar_inst.set(2000, 0, 1, 0, 0, 0);
        MainActivity.BASE_TIME = calendar_inst.getTimeInMillis()/1000;

        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);

        // If developer is absent to set active code to device, it will be set to default password.
        if (!sp.getBoolean("SP_KEY_ACTIVE_CODE_SET", false))
        {
            // The flag itself is stored as false, so the check stays true and the default active
            // code is written again on each start until something else stores true.
            sp.edit().putBoolean("SP_KEY_ACTIVE_CODE_SET", Boolean.FALSE).commit();
            sp.edit().putString("SP_KEY_ACTIVE_CODE", "8888").commit();
        }

        // When the key is absent or already true, the default true is stored explicitly so the key
        // exists in the file; a stored false is left alone.
        if (sp.getBoolean(BP01Main.SP_KEY_SHOW_STEP2_DIALOG, Boolean.TRUE))
        {
            sp.edit().putBoolean(BP01Main.SP_KEY_SHOW_STEP2_DIALOG, Boolean.TRUE).commit();
        }


        // "SP_KEY_HAS_BEEN_SET" is a key of SharedPreference includes current user which has been set
        // some info like scaleviewer is display or animation, if not, app has to show the dialog that
        // let user select it.
        if (!sp.getBoolean(BP01Main.SP_KEY_HAS_BEEN_SET, false))
        {
            // An absent key is stored as an explicit false so later readers find an entry; a
            // stored true skips this.
            sp.edit().putBoolean(BP01Main.SP_KEY_HAS_BEEN_SET, Boolean.FALSE).commit();
        }

        // Unit defaults are written only when a key is absent, so a user who picked another
        // pressure unit keeps it; any stored value, even an empty string, is not replaced.
        if (sp.getString(MainActivity.UNIT_PRESSURE, null) == null)
        {
            sp.edit().putString(MainActivity.UNIT_PRESSURE, "mmHg").commit();
        }

        if (sp.getString(MainActivity.UNIT_WEIGHT, null) == null)
        {
            sp.edit().putString(MainActivity.UNIT_WEIGHT, "Kg").commit();
        }

        if (sp.getString(MainActivity.UNIT_HEIGHT, null) == null)
        {
            sp.edit().putString(MainActivity.UNIT_HEIGHT, "cm").commit();
        }

        // Four user slots get empty name and birthday entries. The birthday is written only
        // together with a missing name, so a slot whose name exists but whose birthday does not is
        // left without a birthday.
        if (sp.getString("USER1_NAME", null) == null)
        {
            sp.edit().putString("USER1_NAME", "").commit();
            sp.edit().putString("USER1_BIRTHDAY", "").commit();
        }

        if (sp.getString("USER2_NAME", null) == null)
        {
            sp.edit().putString("USER2_NAME", "").commit();
            sp.edit().putString("USER2_BIRTHDAY", "").commit();
        }

        if (sp.getString("USER3_NAME", null) == null)
        {
            sp.edit().putString("USER3_NAME", "").commit();
            sp.edit().putString("USER3_BIRTHDAY", "").commit();
        }

        if (sp.getString("USER4_NAME", null) == null)
        {
            sp.edit().putString("USER4_NAME", "").commit();
            sp.edit().putString("USER4_BIRTHDAY", "").commit();
        }
    }

    private void LoadResource()
    {
    }

    private void UnloadResource()
    {
    }

    /**
     * requestWindowFeature throws once content has been added, so both window calls must come
     * before setContentView.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        // Hide action bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hide phone status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Registered through the application-wide LocalBroadcastManager, so only broadcasts sent
        // inside the app reach RequestMonitor. The matching unregister is in onDestroy, so
        // requests are still handled while the activity is stopped.
        LocalBroadcastManager.getInstance(BP01System.GetInstance()).registerReceiver(this.mRequestMonitor, new IntentFilter(MainActivity.MSG_INTERACTION_REQUEST));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.i(LOG_TAG, "MainActivity::onDestroy()");

        // Unregisters the same receiver instance that onCreate registered; otherwise the
        // application-wide manager would keep a reference to this destroyed activity.
        LocalBroadcastManager.getInstance(BP01System.GetInstance()).unregisterReceiver(this.mRequestMonitor);
    }

    /**
     * Handles NFC tags delivered to the already running activity. When BP01Main exists, the BLE
     * address read from the tag goes straight to it; otherwise the address waits in the activity's
     * intent for LoadLayout.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.i(LOG_TAG, "# NFC case, Main::OnNewIntent");

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
        {
            // Get mac from nfc
            Ao_Nfc_Manager nfc_mgr = new Ao_Nfc_Manager();
            String nfc_data = nfc_mgr.Ao_GetBLEAddr(intent);

            // Pass nfc data. With the main fragment removed (login), LoadLayout hands it to the
            // main fragment it adds back.
            if (getFragmentManager().findFragmentByTag(BP01Main.NAME) != null)
            {
                ((BP01Main) getFragmentManager().findFragmentByTag(BP01Main.NAME)).SetNFCData(nfc_data);
            }
            else
            {
                // getIntent still returns the original launching intent here because setIntent is
                // not called. The extra therefore lands where LoadLayout reads it on the onResume
                // that follows.
                getIntent().putExtra(MainActivity.BUNDLE_KEY_NFC_DATA, nfc_data);
            }

            // Send nfc data to thread.
            if (nfc_mgr.Ao_InvokeBP(intent) == false)
            {
                ;// 進入不正常流程，此時需要通知使用者

            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        this.UnloadResource();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Load Resource of app if it has to do.
        this.LoadResource();
        // LoadLayout runs on every resume but adds BP01Main only when its tag is missing, for
        // example after CODE_RUN_LOGIN removed it.
        this.LoadLayout();
    }

    /**
     * onStart precedes onResume, so the defaults and the drawer are ready before LoadLayout adds
     * the main fragment.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Load basic information of system.
        this.InitResource();

        // Load basic layout information.
        this.InitLayout();
    }

    /**
     * Each back-key branch breaks out of the single-pass loop. handler_result stays true for the
     * back key, so the system's own back handling never runs; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handler_result = true;

        do
        {
            if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN)
            {
                handler_result = super.onKeyDown(keyCode, event);
                break;
            }

            // If system busy fragment is activated, key back is invalid.
            if (getFragmentManager().findFragmentByTag(SystemBusy.NAME) != null)
            {
                // A busy page swallows the back key: nothing is done, and the event is still
                // reported as handled.
                break;
            }
            else if (getFragmentManager().findFragmentByTag(About.NAME)!=null ||
                    getFragmentManager().findFragmentByTag(Account.NAME)!=null ||
                    getFragmentManager().findFragmentByTag(Alarm.NAME)!=null ||
                    getFragmentManager().findFragmentByTag(ShareSetting.NAME)!=null ||
                    getFragmentManager().findFragmentByTag(TermsofService.NAME)!=null)
            {
                // These pages were added with addToBackStack, so popping removes the top
                // transaction and reveals BP01Main again.
                getFragmentManager().popBackStack();
                break;
            }
            else if ((getFragmentManager().findFragmentByTag(BP01Setup.NAME) !=null))
            {
                ((BP01Setup)getFragmentManager().findFragmentByTag(BP01Setup.NAME)).UpdateLayoutWhenBackkeyPressed();
                // The page decides what back means for its own layout; the activity only forwards
                // the event and pops nothing.
                break;
            }
            else if ((getFragmentManager().findFragmentByTag(History.NAME) !=null))
            {
                ((History)getFragmentManager().findFragmentByTag(History.NAME)).UpdateLayoutWhenBackkeyPressed();
                break;
            }
            else if ((getFragmentManager().findFragmentByTag(Setup.NAME) !=null))
            {
                ((Setup)getFragmentManager().findFragmentByTag(Setup.NAME)).UpdateLayoutWhenBackkeyPressed();
                break;
            }
            else if ((getFragmentManager().findFragmentByTag(Units.NAME) !=null))
            {
                // Before the units page closes, the chart in BP01Main's child fragments and
                // BP01Main itself re-read the units. Values then appear in the newly chosen unit
                // once the page is popped.
                if (((BP01Main) getFragmentManager().findFragmentByTag(BP01Main.NAME)).getChildFragmentManager().findFragmentByTag(ChartFragment.NAME) !=null)
                {
                    ((ChartFragment) ((BP01Main) getFragmentManager().findFragmentByTag(BP01Main.NAME)).getChildFragmentManager().findFragmentByTag(ChartFragment.NAME)).refreshUnit();
                }
                ((BP01Main) getFragmentManager().findFragmentByTag(BP01Main.NAME)).RefreshUnit();

                getFragmentManager().popBackStack();
                break;
            }
            else if ((getFragmentManager().findFragmentByTag(UserDefine.NAME) !=null))
            {
                ((UserDefine)getFragmentManager().findFragmentByTag(UserDefine.NAME)).UpdateLayoutWhenBackkeyPressed();
                break;
            }
            else  if (findViewById(R.id.rlBP01Main_Selection).isShown())
            {
                ((BP01Main)getFragmentManager().findFragmentByTag(BP01Main.NAME)).Back2Welcome();
                break;
            }
            else if(findViewById(R.id.flNormal_DayNight).getVisibility() == View.VISIBLE)
            {
                // INVISIBLE keeps the panel's space in the layout. Because the panel is no longer
                // VISIBLE, the next back press falls through to the checks below.
                findViewById(R.id.flNormal_DayNight).setVisibility(View.INVISIBLE);

                break;
            }
            else if((findViewById(R.id.flNormal_Animat).getVisibility()) == View.VISIBLE)
            {
                // Closing the animation panel resets the title background, makes the menu button
                // clickable again and sets the down arrow.
                findViewById(R.id.rlFunctionBar_Title).setBackground(getResources().getDrawable(R.drawable.bp_user_name_btn_transparency100));
                findViewById(R.id.flNormal_Animat).setVisibility(View.INVISIBLE);
                findViewById(R.id.ibFunctionBar_Menu).setClickable(true);
                ImageButton ibArrow = (ImageButton)findViewById(R.id.ibTitle_Arrow);
                // The theme-aware getDrawable overload exists from API 21. With the strict
                // greater-than test, API 21 itself uses the older overload.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                {
                    ibArrow.setImageDrawable(getResources().getDrawable(R.drawable.bp_down_arrow_w, this.getTheme()));
                }
                else
                {
                    ibArrow.setImageDrawable(getResources().getDrawable(R.drawable.bp_down_arrow_w));
                }

                break;
            }
            else if (!mMenuLock)
            {
                // The menu is closed by broadcasting CODE_CLOSE_MENU rather than calling
                // closeDrawers here, so the close runs through RequestMonitor after this key event
                // returns.
                Intent requestIntent = new Intent(MainActivity.MSG_INTERACTION_REQUEST);
                requestIntent.putExtra(MainActivity.MSG_INTERACTION_REQUEST_CODE, MainActivity.CODE_CLOSE_MENU);
                LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);

                break;
            }
            else if ((getFragmentManager().findFragmentByTag(BP01Main.NAME) != null))
            {
                // Double-press exit: a press at 0 s makes the count 1, shows the toast and
                // schedules a reset for 4 s later; another press at 2 s makes the count 2 and
                // finishes the activity.
                ++mPressBackCount;
                if (mPressBackCount == 1)
                {
                    Toast.makeText(this, R.string.Exit_twice_back_toast, Toast.LENGTH_SHORT).show();
                    // A new reset is posted for every first press. The Handler is bound to the
                    // main looper, so the counter changes on the same thread as onKeyDown.
                    new Handler(this.getMainLooper()).postDelayed(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            mPressBackCount = 0;
                        }
                    }, INTERVAL_TIMEOUT);

                    break;
                }
                else if (mPressBackCount >= 2)
                {
                    finish();
                    break;
                }

                break;
            }
            // Cannot back!
        } while (false);

        return handler_result;
    }

    /***
     *
     * Adds the main fragment if missing, passing along any NFC data from the launching intent.
     *
     * */
    private void LoadLayout()
    {
        // The tag check makes repeated resumes harmless; a BP01Main that is already in place is
        // kept.
        if ((getFragmentManager().findFragmentByTag(BP01Main.NAME) == null))
        {
            FragmentTransaction tTransaction = getFragmentManager().beginTransaction();
            Fragment bp01main = new BP01Main();

            String nfc = this.getIntent().getStringExtra(MainActivity.BUNDLE_KEY_NFC_DATA);
            if (nfc != null)
            {
                // Removing the extra means the same NFC address is handed over only once, even if
                // BP01Main is removed and added again on a later resume.
                this.getIntent().removeExtra(MainActivity.BUNDLE_KEY_NFC_DATA);

                Bundle bundle_data = new Bundle();
                bundle_data.putString(MainActivity.BUNDLE_KEY_NFC_DATA, nfc);
                // Arguments must be set before the fragment is added, which is why the bundle is
                // attached before the transaction's add call.
                bp01main.setArguments(bundle_data);
            }

            tTransaction.add(R.id.flPASESA_Main, bp01main, BP01Main.NAME);
            tTransaction.commit();
        }
    }

    /***
     * Receives interaction requests and dispatches them by request code.
     *
     * */
    private class RequestMonitor extends BroadcastReceiver
    {
        /**
         * Runs on the main thread for each local broadcast with the request action; the
         * single-pass loop lets the action check leave early.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            do
            {
                if (MainActivity.MSG_INTERACTION_REQUEST.equals(intent.getAction()) == false)
                {
                    break;
                }

                // A broadcast without the code extra reads as -1, which matches no case and is
                // only logged.
                int code = intent.getIntExtra(MainActivity.MSG_INTERACTION_REQUEST_CODE, -1);
                Fragment page;
                FragmentTransaction tTransaction;
                switch (code)
                {
                    case MainActivity.CODE_CLOSE_MENU:
                        mdlMenuBox.closeDrawers();
                        break;
                    case MainActivity.CODE_OPEN_MENU:
                        mdlMenuBox.openDrawer(Gravity.LEFT);
                        break;
                    case MainActivity.CODE_UPDATE_APP_STATUS:
                        page = MainActivity.this.getFragmentManager().findFragmentByTag(BP01Main.NAME);

                        break;
                    // These cases cast the tag lookup straight to BP01Main, so they rely on the
                    // main fragment being present when the request arrives.
                    case MainActivity.CODE_SWITCH_TO_CHART_LAYOUT:
                        page = MainActivity.this.getFragmentManager().findFragmentByTag(BP01Main.NAME);
                        ((BP01Main) page).Switch2ChartLayout();
                        break;
                    case MainActivity.CODE_SWITCH_NORMAL_LAYOUT:
                        page = MainActivity.this.getFragmentManager().findFragmentByTag(BP01Main.NAME);
                        ((BP01Main) page).SwitchNormalLayout();
                        break;
                    case MainActivity.CODE_UPDATE_DISPLAY_INFO:
                        page = MainActivity.this.getFragmentManager().findFragmentByTag(BP01Main.NAME);
                        ((BP01Main) page).UpdateDisplayInfo();
                        break;
                    case MainActivity.CODE_CHECK_PASSWORD:
                        page = MainActivity.this.getFragmentManager().findFragmentByTag(BP01Main.NAME);
                        ((BP01Main) page).CheckPassword();
                        break;

                    // Menu create layout.
                    case MainActivity.CODE_RUN_USER_DEFINE:
                        // Menu pages are added over BP01Main in the same frame instead of
                        // replacing it. The main fragment keeps its state and shows again when
                        // onKeyDown pops the page.
                        tTransaction = getFragmentManager().beginTransaction();
                        tTransaction.add(R.id.flPASESA_Main, new UserDefine(), UserDefine.NAME);
                        // This is the only page with a named back-stack entry; the others use
                        // null. On back, UserDefine handles the key itself rather than being
                        // popped by onKeyDown.
                        tTransaction.addToBackStack(UserDefine.NAME);
                        tTransaction.commit();
                        break;
                    case MainActivity.CODE_RUN_UNITS:
                        tTransaction = getFragmentManager().beginTransaction();
                        tTransaction.add(R.id.flPASESA_Main, new Units(), Units.NAME);
                        tTransaction.addToBackStack(null);
                        tTransaction.commit();
                        break;
                    case MainActivity.CODE_RUN_TERMS_OF_SERVICE:
                        tTransaction = getFragmentManager().beginTransaction();
                        tTransaction.add(R.id.flPASESA_Main, new TermsofService(), TermsofService.NAME);
                        tTransaction.addToBackStack(null);
                        tTransaction.commit();
                        break;
                    // Backup and restore runs in WSActivity, selected by the action string, rather
                    // than as a fragment here, so no back-stack entry is made.
                    case MainActivity.CODE_RUN_BACKUP_AND_RECOVERY:
                        Intent it = new Intent(MainActivity.this.getApplicationContext(), WSActivity.class);
                        it.setAction("action_ws_backup_restore");
                        startActivity(it);
                        break;
                    case MainActivity.CODE_RUN_ABOUT:
                        tTransaction = getFragmentManager().beginTransaction();
                        tTransaction.add(R.id.flPASESA_Main, new About(), About.NAME);
                        tTransaction.addToBackStack(null);
                        tTransaction.commit();
                        break;
                    case MainActivity.CODE_RUN_BLE_SETUP:

                        tTransaction = getFragmentManager().beginTransaction();
                        tTransaction.add(R.id.flPASESA_Main, new BP01Setup(), BP01Setup.NAME);
                        tTransaction.addToBackStack(null);
                        tTransaction.commit();
                        break;
                    case MainActivity.CODE_RUN_SETUP:

                        tTransaction = getFragmentManager().beginTransaction();
                        tTransaction.add(R.id.flPASESA_Main, new Setup(), Setup.NAME);
                        tTransaction.addToBackStack(null);
                        tTransaction.commit();
                        break;
                    case MainActivity.CODE_RUN_EDITOR_ACCOUNT:
                        tTransaction = getFragmentManager().beginTransaction();
                        tTransaction.add(R.id.flPASESA_Main, new Account(), Account.NAME);
                        tTransaction.addToBackStack(null);
                        tTransaction.commit();
                        break;

                    case MainActivity.CODE_RUN_SHARE_SETTING:
                        tTransaction = getFragmentManager().beginTransaction();
                        tTransaction.add(R.id.flPASESA_Main, new ShareSetting(), ShareSetting.NAME);
                        tTransaction.addToBackStack(null);
                        tTransaction.commit();
                        break;
                    case MainActivity.CODE_RUN_LOGIN:
                        // 移除 Fragment
                        tTransaction = getFragmentManager().beginTransaction();
                        // BP01Main is removed so that LoadLayout adds a fresh one when this
                        // activity resumes after login. NFC data arriving in the meantime is
                        // stored in the intent for that new fragment.
                        tTransaction.remove(getFragmentManager().findFragmentByTag(BP01Main.NAME));
                        tTransaction.commit();

                        // 移除 history
                        Intent i = new Intent(MainActivity.this, WSActivity.class);
                        // Together, CLEAR_TOP and SINGLE_TOP reuse a WSActivity instance already
                        // in the task, finish the activities above it and deliver the login action
                        // to its onNewIntent.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.setAction("action_ws_login");
                        startActivity(i);
                        break;
                    // The user list in BP01Main is refreshed only when the main fragment exists;
                    // otherwise the request has no effect.
                    case MainActivity.CODE_RUN_UPDATE_USER_NAME:
                        // Title user name update.
                        if (MainActivity.this.getFragmentManager().findFragmentByTag(BP01Main.NAME) != null)
                        {
                            ((BP01Main) MainActivity.this.getFragmentManager().findFragmentByTag(BP01Main.NAME)).UpdateUserList();
                        }

                        break;
                    default:
                        Log.i(LOG_TAG, "Unknown code");
                        break;
                }
            } while (false);
        }
    }
}
