/*
 * Offers three login-related actions as tappable rows; each tap sends WSActivity a message code
 * and then closes the dialog. The outside-touch flag goes through the arguments bundle set by
 * newInstance and is applied when the view is created. Which screen each code opens is decided in
 * the activity.
 */
package torvinor.apk.Menu.WebService;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import torvinor.apk.R;

public class DFragLoginAction extends DialogFragment implements View.OnClickListener {
    private static final String TAG = DFragLoginAction.class.getSimpleName();

    private static final String KEY_TOUCH_OUTSIDE = "outside";

    private boolean isTouchOutsideCancel = false;

    public static DFragLoginAction newInstance() {
        return newInstance(false);
    }

    /**
     * Kept in arguments rather than a field set here, so the flag survives when the system
     * recreates the fragment.
     */
    public static DFragLoginAction newInstance(boolean isTouchOutsideCancel) {
        DFragLoginAction frag = new DFragLoginAction();

        Bundle b = new Bundle();
        b.putBoolean(KEY_TOUCH_OUTSIDE, isTouchOutsideCancel);
        frag.setArguments(b);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // Missing arguments leave the flag false, the same result as newInstance().
        if (arguments != null) {
            isTouchOutsideCancel = arguments.getBoolean(KEY_TOUCH_OUTSIDE, false);

            Log.i(TAG, "isTouchOutsideCancel: " + isTouchOutsideCancel);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelable keeps its default, so the back key still closes the dialog.
        getDialog().setCanceledOnTouchOutside(isTouchOutsideCancel);

        View v = inflater.inflate(R.layout.dfrag_login_action, container);

        v.findViewById(R.id.ll_login_action1).setOnClickListener(this);
        v.findViewById(R.id.ll_login_action2).setOnClickListener(this);
        v.findViewById(R.id.ll_login_action3).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Message codes are handled by the activity's pause handler
        switch (v.getId()){
            // Rows map to codes as follows: action1 to MSG_SHOW_REGISTER, action2 to
            // MSG_SHOW_FORGOT_PASSWORD and action3 to MSG_SHOW_REPLACE_ACCOUNT; the host must be a
            // WSActivity for the cast to work.
            case R.id.ll_login_action3:
                ((WSActivity) getActivity()).getPauseHandler().obtainMessage(WSActivity.MSG_SHOW_REPLACE_ACCOUNT).sendToTarget();
                break;

            case R.id.ll_login_action1:
                ((WSActivity) getActivity()).getPauseHandler().obtainMessage(WSActivity.MSG_SHOW_REGISTER).sendToTarget();
                break;

            case R.id.ll_login_action2:
                ((WSActivity) getActivity()).getPauseHandler().obtainMessage(WSActivity.MSG_SHOW_FORGOT_PASSWORD).sendToTarget();
                break;
        }
        // Runs after every click; sendToTarget only queues the message, so the activity handles it
        // after this method returns.
        dismiss();
    }
}
