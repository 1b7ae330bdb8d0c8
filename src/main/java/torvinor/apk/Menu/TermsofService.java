/*
 * Shows the terms-of-service layout, whose only interactive part is the function-bar back button
 * that pops this fragment off the back stack.
 */
package torvinor.apk.Menu;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvinor.apk.R;

public class TermsofService extends Fragment
        implements View.OnClickListener
{
    public static final String NAME = TermsofService.class.getName();
    private final String LOG_TAG = "[" + TermsofService.class.getSimpleName() + "]";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.menu_termsofservice, container, false);
    }

    @Override
    public void onStart() {
        // The back listener is set on every start, after the view is attached to the activity.
        super.onStart();
        InitResource();
        InitLayout();
    }

    /**
     * Empty; onStart calls it before InitLayout.
     */
    private void InitResource() {
    }

    private void InitLayout() {
        getActivity().findViewById(R.id.ibFunctionBar_Back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibFunctionBar_Back:
                getFragmentManager().popBackStack();
                break;
            default:
                Log.d(LOG_TAG, "un-Implement");
                break;
        }
    }
}
