/*
 * Shows a one-line result message for a backup or restore, picked by a TYPE value, with a single
 * button that dismisses it. newInstance stores the TYPE and the outside-touch flag in the
 * arguments bundle; onCreate reads them back and onCreateView applies them, so they are kept when
 * the system recreates the fragment.
 */
package torvinor.apk.Menu.WebService;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import torvinor.apk.R;

public class DFragCommon extends DialogFragment implements View.OnClickListener {
    private static final String TAG = DFragCommon.class.getSimpleName();

    private static final String KEY_TYPE = "type";
    private static final String KEY_TOUCH_OUTSIDE = "outside";

    /**
     * Each value maps to exactly one title string in onCreateView.
     */
    enum TYPE {BACKUP_SUCCESS, BACKUP_FAIL, RESTORE_SUCCESS, RESTORE_FAIL, RESTORE_NO_DATA}

    private boolean isTouchOutsideCancel = false;
    private TYPE type;

    /**
     * Gives a dialog that outside touches do not cancel.
     */
    public static DFragCommon newInstance(TYPE type) {
        return newInstance(type, false);
    }

    public static DFragCommon newInstance(TYPE type, boolean isTouchOutsideCancel) {
        DFragCommon frag = new DFragCommon();

        Bundle b = new Bundle();
        // The enum is stored as a Serializable, and onCreate casts it back to TYPE.
        b.putSerializable(KEY_TYPE, type);
        b.putBoolean(KEY_TOUCH_OUTSIDE, isTouchOutsideCancel);
        frag.setArguments(b);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // newInstance always sets arguments; without them type stays null and isTouchOutsideCancel
        // stays false.
        if (arguments != null) {
            type = (TYPE) arguments.getSerializable(KEY_TYPE);
            isTouchOutsideCancel = arguments.getBoolean(KEY_TOUCH_OUTSIDE, false);

            Log.i(TAG, "type: " + type.toString() + " isTouchOutsideCancel: " + isTouchOutsideCancel);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only outside touches are controlled here; setCancelable is not called, so the back key
        // keeps its default and still cancels.
        getDialog().setCanceledOnTouchOutside(isTouchOutsideCancel);

        View v = inflater.inflate(R.layout.dfrag_common, container);
        v.findViewById(R.id.tv_ok).setOnClickListener(this);

        TextView title = (TextView) v.findViewById(R.id.tv_common_title);

        // Example: newInstance(TYPE.RESTORE_NO_DATA) reaches this switch with that value and sets
        // the restore no-data title.
        switch (type) {
            case BACKUP_SUCCESS:
                title.setText(R.string.Backup_and_Recovery_func1_success);
                break;

            case BACKUP_FAIL:
                title.setText(R.string.Backup_and_Recovery_func1_failed);
                break;

            case RESTORE_SUCCESS:
                title.setText(R.string.Backup_and_Recovery_func2_success);
                break;

            case RESTORE_FAIL:
                title.setText(R.string.Backup_and_Recovery_func2_failed);
                break;

            case RESTORE_NO_DATA:
                title.setText(R.string.Backup_and_Recovery_func2_No_data);
                break;
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        // Only tv_ok has this listener, so any click closes the dialog.
        dismiss();
    }
}
