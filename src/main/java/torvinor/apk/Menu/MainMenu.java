/*
 * Shows a side menu fragment whose entries depend on whether the user is logged in, and turns each
 * tap into a local broadcast that carries a request code. onStart builds the data list and
 * adapter, fills them from one of two fixed item arrays, and then wires up the views. The header
 * click handlers remove this fragment by its tag and ask for the menu to close. The logged-in
 * header also runs a reachability check: a background thread resolves a host name and sets a
 * volatile flag, and a waiting runnable reads that flag to choose between requesting the account
 * editor and showing an error toast.
 */
package torvinor.apk.Menu;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import torvinor.apk.BP01System;
import torvinor.apk.Menu.WebService.Utils;
import torvinor.apk.MainActivity;
import torvinor.apk.R;

public class MainMenu extends Fragment implements View.OnClickListener {

    /**
     * Both header handlers look this fragment up in the fragment manager by this tag in order to
     * remove it.
     */
    public static final String NAME = MainMenu.class.getName();
    private final String TAG = "[MainMenu]";

    /**
     * Each menu entry is identified by its string resource id, which is both the label shown in
     * the list and the switch key in the item click handler.
     */
    private final int ITEM_ABOUT = R.string.Navigator_about;
    private final int ITEM_BACKUP_AND_RECOVERY = R.string.Navigator_Backup_and_Recovery;
    private final int ITEM_LOGIN = R.string.Login_title;
    private final int ITEM_SETUP_DEVICE = R.string.Navigator_Setup_device;
    private final int ITEM_SHARE_SETTINGS = R.string.Navigator_Share_settings;
    private final int ITEM_TERMS_OF_SERVICE = R.string.Navigator_Terms_of_Service;
    private final int ITEM_UNITS = R.string.Navigator_Units;
    private final int ITEM_USER_DEFINE = R.string.Navigator_User_define;

    /**
     * Entries shown when logged in; the logged-out array below is the same list with the login
     * entry placed first.
     */
    private final int[] mMenuItemLogin = new int[] {
            ITEM_SETUP_DEVICE,
            ITEM_UNITS,
            ITEM_USER_DEFINE,
            ITEM_BACKUP_AND_RECOVERY,
            ITEM_TERMS_OF_SERVICE,
            ITEM_SHARE_SETTINGS,
            ITEM_ABOUT };

    private final int[] mMenuItemLogout = new int[] {
            ITEM_LOGIN,
            ITEM_SETUP_DEVICE,
            ITEM_UNITS,
            ITEM_USER_DEFINE,
            ITEM_BACKUP_AND_RECOVERY,
            ITEM_TERMS_OF_SERVICE,
            ITEM_SHARE_SETTINGS,
            ITEM_ABOUT };

    /**
     * Copy of whichever array InitMainMenu chose, in display order; the click handler indexes it
     * by list position, so it must stay parallel to mMenuList.
     */
    private int[] mMenuItem = null;
    private ListView mlvMenuList = null;
    private SimpleAdapter mMenuAdapter = null;
    private List<Map<String, Object>> mMenuList = null;
    /**
     * Written by the lookup thread and read by the UI runnable after the join, so volatile makes
     * the latest write visible to the reader.
     */
    private volatile boolean mbInternetOnline = false;

    /**
     * Function : init layout elements.
     */
    private void InitLayout() {
        this.getActivity().findViewById(R.id.tvLogin_Title).setOnClickListener(this);
        this.getActivity().findViewById(R.id.ibLogout_Back).setOnClickListener(this);

        mlvMenuList = (ListView) this.getActivity().findViewById(R.id.lvMainMenu_Menu);
        mlvMenuList.setDividerHeight(2);
        mlvMenuList.setAdapter(mMenuAdapter);
        mlvMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Every tap first asks for the menu to close and then sends the code for the
                // chosen entry, so receivers get two broadcasts in that order.
                SendRequest("torvinor.apk.interaction.request", MainActivity.CODE_CLOSE_MENU);

                // Position maps through mMenuItem to a string id; for example, when logged out,
                // position 0 is the login entry and sends CODE_RUN_LOGIN, while when logged in,
                // position 0 is setup device and sends CODE_RUN_SETUP.
                switch (mMenuItem[position]) {
                    // ITEM_ABOUT
                    case R.string.Navigator_about:
                        Log.d(TAG, "#D About");
                        SendRequest("torvinor.apk.interaction.request", MainActivity.CODE_RUN_ABOUT);
                        break;
                    // ITEM_BACKUP_AND_RECOVERY
                    case R.string.Navigator_Backup_and_Recovery:
                        Log.d(TAG, "#D Backup & recovery");
                        SendRequest("torvinor.apk.interaction.request", MainActivity.CODE_RUN_BACKUP_AND_RECOVERY);
                        break;
                    // ITEM_LOGIN
                    case R.string.Login_title:
                        Log.d(TAG, "#D Login");
                        SendRequest("torvinor.apk.interaction.request", MainActivity.CODE_RUN_LOGIN);
                        break;
                    // ITEM_SETUP_DEVICE
                    case R.string.Navigator_Setup_device:
                        Log.d(TAG, "#D Seup device");
                        SendRequest("torvinor.apk.interaction.request", MainActivity.CODE_RUN_SETUP);
                        break;
                    // ITEM_SHARE_SETTINGS
                    case R.string.Navigator_Share_settings:
                        Log.d(TAG, "#D Share settings");
                        SendRequest("torvinor.apk.interaction.request", MainActivity.CODE_RUN_SHARE_SETTING);
                        break;
                    // ITEM_TERMS_OF_SERVICE
                    case R.string.Navigator_Terms_of_Service:
                        Log.d(TAG, "#D Terms of service");
                        SendRequest("torvinor.apk.interaction.request", MainActivity.CODE_RUN_TERMS_OF_SERVICE);
                        break;
                    // ITEM_UNITS
                    case R.string.Navigator_Units:
                        Log.d(TAG, "#D Units");
                        SendRequest("torvinor.apk.interaction.request", MainActivity.CODE_RUN_UNITS);
                        break;
                    // ITEM_USER_DEFINE
                    case R.string.Navigator_User_define:
                        Log.d(TAG, "#D User define");
                        SendRequest("torvinor.apk.interaction.request", MainActivity.CODE_RUN_USER_DEFINE);
                        break;
                    // Not reached for any id in the two item arrays, since each of those ids has a
                    // case above.
                    default:
                        Log.i(TAG, "Unknow List item");
                        break;
                }
            }
        });
    }

    /**
     * Function : fill the menu list according to the login state.
     */
    private void InitMainMenu() {
        // Picks the header and the item array from the stored login state; the two branches differ
        // only in which header is visible and which array is copied.
        if (Utils.isLogin(this.getActivity())) {
            this.getActivity().findViewById(R.id.rlTopTitle_Login).setVisibility(ListView.VISIBLE);
            this.getActivity().findViewById(R.id.rlTopTitle_Logout).setVisibility(ListView.GONE);

            String name_title = Utils.getUserInfo(this.getActivity()).nickname;
            // With an empty nickname the title falls back to the second hyphen-separated piece of
            // the account, e.g. "ab-cd-ef" gives "cd", so this path expects the account to contain
            // at least one hyphen.
            if (name_title.isEmpty()) {
                name_title = Utils.getUserInfo(this.getActivity()).account.split("-")[1];
            }

            TextView tv = (TextView) this.getActivity().findViewById(R.id.tvLogin_Title);
            // The header shows two lines: the name, then the edit-profile label.
            tv.setText(String.format("%s\n%s",
                                     name_title, this.getString(R.string.Navigator_Edit_profile)));
            mMenuItem = new int[mMenuItemLogin.length];

            // Copies each id and adds a map holding its label under "item_name", which keeps
            // mMenuItem and mMenuList index-aligned; mMenuList was just replaced by InitResource,
            // so entries do not pile up across starts.
            for (int idx = 0 ; idx < mMenuItemLogin.length ; idx++) {
                mMenuItem[idx] = mMenuItemLogin[idx];

                // login page initial
                Map<String, Object> item_map = new HashMap<String, Object>();
                item_map.put("item_name", this.getString(mMenuItemLogin[idx]));
                mMenuList.add(item_map);
            }
        } else {
            this.getActivity().findViewById(R.id.rlTopTitle_Login).setVisibility(ListView.GONE);
            this.getActivity().findViewById(R.id.rlTopTitle_Logout).setVisibility(ListView.VISIBLE);

            mMenuItem = new int[mMenuItemLogout.length];

            for (int idx = 0 ; idx < mMenuItemLogout.length ; idx++) {
                mMenuItem[idx] = mMenuItemLogout[idx];

                // logout page initial
                Map<String, Object> item_map = new HashMap<String, Object>();
                item_map.put("item_name", this.getString(mMenuItemLogout[idx]));
                mMenuList.add(item_map);
            }
        }

        // notify to refresh data
        mMenuAdapter.notifyDataSetChanged();
    }

    /**
     * Function : init resource object
     */
    private void InitResource() {
        mMenuList = new ArrayList<Map<String, Object>>();
        // Binds the "item_name" value of each map to the tvName view in each row of
        // list_style_menu.
        mMenuAdapter = new SimpleAdapter(getActivity(),
                                         mMenuList, R.layout.list_style_menu,
                                         new String[] { "item_name" },
                                         new int[] { R.id.tvName });

        // Must come after the adapter is created, because InitMainMenu calls notifyDataSetChanged
        // on it.
        this.InitMainMenu();
    }

    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.tvLogin_Title:
                // Removes this fragment, found by NAME, in a committed transaction and then
                // broadcasts the close request.
                FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
                Fragment menu_fragment = this.getFragmentManager().findFragmentByTag(NAME);
                transaction.remove(menu_fragment);
                transaction.commit();

                SendRequest("torvinor.apk.interaction.request", MainActivity.CODE_CLOSE_MENU);
                // Called on the UI thread, so runOnUiThread runs the check at once and the UI
                // thread waits up to 500 ms inside it.
                getActivity().runOnUiThread(new checkInternetOnline());
                break;

            case R.id.ibLogout_Back:
                FragmentTransaction back_transaction = this.getFragmentManager().beginTransaction();
                Fragment back_menu_fragment = this.getFragmentManager().findFragmentByTag(NAME);
                back_transaction.remove(back_menu_fragment);
                back_transaction.commit();

                SendRequest("torvinor.apk.interaction.request", MainActivity.CODE_CLOSE_MENU);
                break;

            default:
                Log.i(TAG, "un-implement");
                break;
        }
    }

    /**
     * Function : To lookup web host ip.
     */
    public void lookupFBHost() {
        InetAddress hostAddress = null;

        try {
            // A name that cannot be resolved throws, which leaves the flag false.
            hostAddress = InetAddress.getByName("www.facebook.com");
        } catch (UnknownHostException e) {
            mbInternetOnline = false;
        }

        if (hostAddress != null) {
            byte[] bytes = hostAddress.getAddress();
            int hostIp = bytes[3] << 24 & 0xFF000000 |
                    bytes[2] << 16 & 0x00FF0000 |
                    bytes[1] << 8 & 0x0000FF00 |
                    bytes[0] << 0 & 0x000000FF;

            if (hostIp == 0xffffffff) {
                mbInternetOnline = false;
            } else {
                mbInternetOnline = true;
            }
        } else {
            mbInternetOnline = false;
        }
    }

    /**
     * Function : handle check internet connecting online.
     */
    class checkInternetOnline implements Runnable {
        public void run() {
            mbInternetOnline = false;

            // check internet connect
            Thread task = new Thread(new Runnable() {
                public void run() {
                    lookupFBHost();
                }
            });
            // Name resolution does network work, so it runs on a new thread rather than on the
            // caller's.
            task.start();

            try {
                // The lookup runs on its own thread and this runnable waits for it at most 500 ms
                // before reading the flag, so a lookup that has not finished by then counts as
                // offline. mbInternetOnline is reset to false first so an earlier result cannot
                // carry over.
                task.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // On success only the account-editor request is sent; on failure a short toast is
            // shown and no request is sent.
            if (mbInternetOnline) {

                SendRequest("torvinor.apk.interaction.request", MainActivity.CODE_RUN_EDITOR_ACCOUNT);
            } else {
                Toast.makeText(getActivity(),
                               getString(R.string.Toast_service_internet_err),
                               Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Function : inflate the xml view of layout.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment framework adds the
        // returned view itself.
        return inflater.inflate(R.layout.functionbar_menu, container, false);
    }

    /**
     * Function : Fragment as Visible to user.
     */
    public void onStart() {
        super.onStart();

        // Runs on every start, so the list, adapter and item array are rebuilt from the current
        // login state each time the fragment becomes visible; InitResource must run before
        // InitLayout because InitLayout hands mMenuAdapter to the ListView.
        InitResource();
        InitLayout();
    }

    /**
     * Function : Request message to other.
     */
    private void SendRequest(String request, int requestCode) {
        // The first argument becomes the intent action and the code goes in an int extra;
        // LocalBroadcastManager delivers it only to receivers registered in this process for that
        // action.
        Intent requestIntent = new Intent(request);

        requestIntent.putExtra("torvinor.apk.interaction.request.code", requestCode);
        LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
    }
}
