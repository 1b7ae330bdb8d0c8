/*
 * Shows a modal account notice that can be closed only through its two buttons: one just
 * dismisses, the other dismisses and asks the hosting WSActivity to open registration by posting
 * MSG_SHOW_REGISTER to its handler. The host must be a WSActivity, or the cast in onClick fails.
 */
package torvinor.apk.Menu.WebService;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import torvinor.apk.R;

public class DFragAccountNotify extends DialogFragment implements View.OnClickListener {
    private static final String TAG = DFragAccountNotify.class.getSimpleName();

    public static DFragAccountNotify newInstance() {
        return new DFragAccountNotify();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE with a custom theme; onCreateView also requests a window without a title.
        setStyle(STYLE_NO_TITLE, R.style.AccountNotifyTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches and the back key are both disabled here, so only the buttons close the
        // dialog.
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);

        View v = inflater.inflate(R.layout.dfrag_account_notify, container);

        v.findViewById(R.id.btn_to_register).setOnClickListener(this);
        v.findViewById(R.id.btn_ok).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_to_register:
                dismiss();
                // 102: open account registration
                ((WSActivity) getActivity()).getPauseHandler().obtainMessage(WSActivity.MSG_SHOW_REGISTER).sendToTarget();
                break;

            case R.id.btn_ok:
                dismiss();
                break;
        }
    }
}
