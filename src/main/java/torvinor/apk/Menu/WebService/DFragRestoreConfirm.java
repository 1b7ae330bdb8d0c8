/*
 * Asks the user to confirm restoring a named backup file, offering overwrite, cancel, or backing
 * up first. Overwrite dismisses the dialog, has the activity's data center restore the file, sends
 * a local display-update broadcast and queues a restore-success message dialog. The back-up option
 * calls WSActivity.requestPutBackupFile(true) and leaves this dialog open. The filename and the
 * outside-touch flag come from the arguments bundle set by newInstance.
 */
package torvinor.apk.Menu.WebService;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import torvinor.apk.BP01System;
import torvinor.apk.MainActivity;
import torvinor.apk.R;

public class DFragRestoreConfirm extends DialogFragment implements View.OnClickListener {
    private static final String TAG = DFragRestoreConfirm.class.getSimpleName();

    private static final String KEY_FILENAME = "filename";
    private static final String KEY_TOUCH_OUTSIDE = "outside";

    private String filename;
    private boolean isTouchOutsideCancel = false;
    /**
     * Once true, nothing here clears it, so further taps on the back-up option do nothing for this
     * dialog instance.
     */
    private boolean isLockAction = false;

    public static DFragRestoreConfirm newInstance(String filename) {
        return newInstance(filename, false);
    }

    public static DFragRestoreConfirm newInstance(String filename, boolean isTouchOutsideCancel) {
        DFragRestoreConfirm frag = new DFragRestoreConfirm();

        Bundle b = new Bundle();
        b.putString(KEY_FILENAME, filename);
        b.putBoolean(KEY_TOUCH_OUTSIDE, isTouchOutsideCancel);
        frag.setArguments(b);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        if (arguments != null) {
            // Null if the key is absent; the value is passed as-is to RestoreData.
            filename = arguments.getString(KEY_FILENAME);
            isTouchOutsideCancel = arguments.getBoolean(KEY_TOUCH_OUTSIDE, false);

            Log.i(TAG, "filename: " + filename + " isTouchOutsideCancel: " + isTouchOutsideCancel);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back key still cancels, since cancelable keeps its default.
        getDialog().setCanceledOnTouchOutside(isTouchOutsideCancel);

        View v = inflater.inflate(R.layout.dfrag_restore_confirm, container);

        v.findViewById(R.id.tv_overwrite).setOnClickListener(this);
        v.findViewById(R.id.tv_cancel).setOnClickListener(this);
        v.findViewById(R.id.tv_backup_overwrite).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_overwrite:
                restoreData();
                break;

            case R.id.tv_cancel:
                dismiss();
                break;

            case R.id.tv_backup_overwrite:
                // Only the first tap triggers the backup
                if (!isLockAction) {
                    isLockAction = true;
                    ((WSActivity) getActivity()).requestPutBackupFile(true);
                }
                break;
        }
    }

    /**
     * Steps run in order: dismiss, restore, broadcast, then queue a DFragCommon RESTORE_SUCCESS
     * dialog through the activity's MSG_SHOW_DIALOG message; the broadcast is sent only after
     * RestoreData returns.
     */
    public void restoreData() {
        dismiss();

        ((WSActivity) getActivity()).getDataCenter().RestoreData(filename);

        // LocalBroadcastManager keeps the intent inside the app; the request code tells receivers
        // of MSG_INTERACTION_REQUEST to update the displayed information.
        Intent requestIntent = new Intent(MainActivity.MSG_INTERACTION_REQUEST);
        requestIntent.putExtra(MainActivity.MSG_INTERACTION_REQUEST_CODE, MainActivity.CODE_UPDATE_DISPLAY_INFO);
        LocalBroadcastManager.getInstance(BP01System.GetInstance()).sendBroadcast(requestIntent);

        ((WSActivity) getActivity()).getPauseHandler().obtainMessage(WSActivity.MSG_SHOW_DIALOG, DFragCommon.newInstance(DFragCommon.TYPE.RESTORE_SUCCESS)).sendToTarget();
    }
}
