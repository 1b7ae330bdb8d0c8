/*
 * Shows a dialog with a message and a text field, and reports the outcome to its opener by a local
 * broadcast whose action is the caller string from the fragment arguments. The opener must set
 * arguments with DIALOG_MESSAGE_CALLER, and optionally DIALOG_MESSAGE, before showing it, because
 * onCreateView reads them via getArguments. OK with non-empty text saves that text under
 * SP_KEY_ACTIVE_CODE and broadcasts DIALOG_IS_OK true; Cancel broadcasts false; both then dismiss.
 */
package torvinor.apk;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

public class CommInputDlg extends DialogFragment implements View.OnClickListener{

    public static final String NAME = CommInputDlg.class.getName();
    /**
     * DIALOG_IS_OK is the boolean extra of the result broadcast; the other two are argument keys
     * read in onCreateView.
     */
    public static final String DIALOG_IS_OK = "comm_input_dlg.is.ok";
    public static final String DIALOG_MESSAGE = "comm_input_dlg.dialog_message";
    public static final String DIALOG_MESSAGE_CALLER = "comm_input_dlg.dialog_message_caller";

    private final String LOG_TAG = "[CommInputDlg]";

    private String mMessage                 = null;
    private String mMessageCaller           = null;
    private EditText m_etVerifyCode           = null;


    public CommInputDlg() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMessage = getArguments().getString(DIALOG_MESSAGE);
        mMessageCaller = getArguments().getString(DIALOG_MESSAGE_CALLER);
        return inflater.inflate(R.layout.fragment_comm_input_dlg, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // With no message argument the layout's own text for this view stays.
        if(mMessage != null)
        {
            ((TextView) view.findViewById(R.id.tvCommInputDlg_Message)).setText(mMessage);
        }

        view.findViewById(R.id.btnToolsBar_Cancel).setOnClickListener(this);
        view.findViewById(R.id.btnToolsBar_OK).setOnClickListener(this);
        m_etVerifyCode = (EditText) view.findViewById(R.id.etCommInputDlg_Input);
        // requestFeature only takes effect before the window content is set, which DialogFragment
        // does after this callback.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btnToolsBar_Cancel:{
                final Intent requestIntent = new Intent(mMessageCaller);
                requestIntent.putExtra(DIALOG_IS_OK, false);
                // Sent through LocalBroadcastManager, so only receivers registered with it in this
                // process see the result.
                LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);

                dismiss();
            }
            break;
            case R.id.btnToolsBar_OK:{
                String verifyCode = m_etVerifyCode.getText().toString();
                // Empty input neither saves, broadcasts nor dismisses, so the dialog simply stays
                // open.
                if(!verifyCode.isEmpty())
                {
                    //儲存輸入的啟用碼
                    SharedPreferences sharedPreferences =  BP01System.GetInstance().getSharedPreferences(BP01System.PREFERENCES,
                            Context.MODE_PRIVATE);
                    // The code is stored before the broadcast goes out, so a receiver handling
                    // DIALOG_IS_OK true can read it from the same preferences file.
                    sharedPreferences.edit().putString("SP_KEY_ACTIVE_CODE", verifyCode).commit();
                    final Intent requestIntent = new Intent(mMessageCaller);
                    requestIntent.putExtra(DIALOG_IS_OK, true);
                    LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);
                    dismiss();
                }
            }
            break;
        }
    }
}
