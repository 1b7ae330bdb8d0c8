package torvinor.apk.Menu.WebService;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import torvinor.apk.R;

/**
 * Terms of service shown before registration while the user has not agreed to them. Agree stores
 * the consent and asks for the registration screen; back returns to login.
 */
public class FragTOS extends Fragment implements IFragFlow, View.OnClickListener {
    private RelativeLayout rlBack;
    private Button btnAgree;

    public static FragTOS newInstance() {
        return new FragTOS();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View v = inflater.inflate(R.layout.frag_tos, container, false);

        rlBack = (RelativeLayout) v.findViewById(R.id.rl_top_left);
        btnAgree = (Button) v.findViewById(R.id.btn_agree);

        rlBack.setOnClickListener(this);
        btnAgree.setOnClickListener(this);

        return v;
    }

    @Override
    public void onBackPressed() {
        // 100: back to login
        ((WSActivity) getActivity()).getPauseHandler().obtainMessage(WSActivity.MSG_SHOW_LOGIN).sendToTarget();
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view are ignored.
        switch (v.getId()) {
            case R.id.rl_top_left:
                // The top-left area behaves exactly like the Back key.
                onBackPressed();
                break;
            case R.id.btn_agree:
                // The only place the consent is stored; from now on 102 goes straight to
                // registration.
                Utils.setUserAgree(getActivity(), true);
                // 102: open account registration
                ((WSActivity) getActivity()).getPauseHandler().obtainMessage(WSActivity.MSG_SHOW_REGISTER).sendToTarget();
                break;
        }
    }
}
