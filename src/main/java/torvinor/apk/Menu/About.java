/*
 * Shows the about page and wires its two actions. onCreateView inflates menu_about. Each time the
 * fragment starts, onStart fills the version and description texts from string resources and
 * attaches click handling. The back button pops the fragment back stack. Tapping the third
 * description line opens a web page whose address comes from a string resource.
 */
package torvinor.apk.Menu;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import torvinor.apk.R;

public class About extends Fragment  implements
        View.OnClickListener {
    final public static String NAME = About.class.getName();
    private final String LOG_TAG = "[About]";

    /**
     * Runs from onStart, after the view inflated in onCreateView is in place, so views are looked
     * up through the activity. It runs on every start, so texts and listeners are set again each
     * time.
     */
    private void InitLayout()
    {
        ImageButton pImageButton;

        //-----------------------------
        // Function bar
        pImageButton = (ImageButton) getActivity().findViewById(R.id.ibFunctionBar_Back);
        pImageButton.setOnClickListener(this);

        //-----------------------------
        //Card2
        TextView pTextView = (TextView) getActivity().findViewById(R.id.tvCard2_Message1);
        pTextView.setText(String.format("%s\n%s", getString(R.string.About_desc1),
                getString(R.string.About_desc2)));

        //-----------------------------
        //Card1
        pTextView = (TextView)getActivity().findViewById(R.id.tvCard1_VersionMsg);
        pTextView.setText(String.format("%s\n%s", getString(R.string.app_name),
                getString(R.string.app_version)));

        // Only the first two pieces of the split are used. The marker is removed by split and put
        // back in front of the second piece. For example, "A 400-B" shows "A  " in the first view
        // and "400-B" in the second.
        String[] msg_token = getString(R.string.About_desc5).split("400-");
        ( (TextView) getActivity().findViewById(R.id.tvCard2_Message4_1)).setText(msg_token[0] + " ");
        ((TextView)getActivity().findViewById(R.id.tvCard2_Message4_2)).setText("400-" + msg_token[1]);

        // This is the only description line that reacts to taps; onClick opens the website for it.
        getActivity().findViewById(R.id.tvCard2_Message3).setOnClickListener(this);
    }


    private void InitResource()
    {
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.ibFunctionBar_Back:
                getFragmentManager().popBackStack();
                break;

            case R.id.tvCard2_Message3:
                Intent website = new Intent(Intent.ACTION_VIEW);
                website.setData(Uri.parse("http://" + getString(R.string.About_desc4)));
                startActivity(website);
                break;
            default:
                Log.d(LOG_TAG, "un-Implement");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.menu_about, container, false);
    }

    /**
     * InitResource does nothing, so only InitLayout affects the page here.
     */
    @Override
    public void onStart() {
        super.onStart();
        InitResource();
        InitLayout();
    }
}
