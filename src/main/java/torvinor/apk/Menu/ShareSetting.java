/*
 * Shows one toggle for automatic sharing to WeChat and keeps it in the app's private preferences
 * under the key SP_KEY_AUTO_SHARE_TO_WECHAT. onResume wires both click listeners and copies the
 * stored value into the toggle's selected state, treating a missing value as on. onClick flips the
 * selected state and writes the new value at once, and the back button pops the fragment.
 */
package torvinor.apk.Menu;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvinor.apk.BP01System;
import torvinor.apk.R;

public class ShareSetting extends Fragment implements View.OnClickListener {
    public static final String NAME = ShareSetting.class.getName();
    private final String LOG_TAG = "[" + ShareSetting.class.getSimpleName() + "]";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.menu_share_setting, container, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibFunctionBar_Back:
                getFragmentManager().popBackStack();
                break;
            case R.id.ivImageButton:
                SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);

                // The view's selected state is the source of truth: the opposite value is written
                // with commit, which writes synchronously, and then the view is flipped to match.
                if(getActivity().findViewById(R.id.ivImageButton).isSelected()) {
                    sp.edit().putBoolean("SP_KEY_AUTO_SHARE_TO_WECHAT", false).commit();
                    getActivity().findViewById(R.id.ivImageButton).setSelected(false);
                } else {
                    sp.edit().putBoolean("SP_KEY_AUTO_SHARE_TO_WECHAT", true).commit();
                    getActivity().findViewById(R.id.ivImageButton).setSelected(true);
                }
                break;
            default:
                Log.d(LOG_TAG, "un-Implement");
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().findViewById(R.id.ibFunctionBar_Back).setOnClickListener(this);
        getActivity().findViewById(R.id.ivImageButton).setOnClickListener(this);

        SharedPreferences sp = BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to true, so sharing stays on until the user turns it off.
        boolean auto_share2WeChat = sp.getBoolean("SP_KEY_AUTO_SHARE_TO_WECHAT", true);

        getActivity().findViewById(R.id.ivImageButton).setSelected(auto_share2WeChat);
    }
}
