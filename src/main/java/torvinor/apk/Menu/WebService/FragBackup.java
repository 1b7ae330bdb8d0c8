/*
 * Backup screen with a back button, a backup action and a restore action, each handled in onClick.
 * Backup and restore first check connectivity and then login, and pass the request to the hosting
 * WSActivity. If either check fails, a toast is shown instead. After a configuration change, the
 * fragment rebuilds its own view on the next onResume.
 */
package torvinor.apk.Menu.WebService;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import torvinor.apk.MainActivity;
import torvinor.apk.R;

public class FragBackup extends Fragment implements View.OnClickListener {

    private final static String TAG = FragBackup.class.getSimpleName();

    /**
     * Shared by every getInstance call, so the same fragment object is reused until the process
     * ends.
     */
    private static FragBackup instance = null;

    private RelativeLayout rlBack;
    private LinearLayout llBackup, llRestore;

    private boolean isConfigurationChanged = false;

    public FragBackup() {
    }

    public static FragBackup getInstance(){
        if (instance == null)
            instance = new FragBackup();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_backup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rlBack = (RelativeLayout)view.findViewById(R.id.rl_top_left);
        llBackup = (LinearLayout)view.findViewById(R.id.ll_backup);
        llRestore = (LinearLayout)view.findViewById(R.id.ll_restore);

        rlBack.setOnClickListener(this);
        llBackup.setOnClickListener(this);
        llRestore.setOnClickListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The rebuild is deferred to onResume rather than done inside this callback.
        isConfigurationChanged = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isConfigurationChanged){
            isConfigurationChanged = false;
            // Detaching and reattaching destroys and recreates the view, so onCreateView and
            // onViewCreated run again and the listeners are rebound. The flag is cleared first so
            // this happens only once per change.
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.rl_top_left:
                Intent i = new Intent(getActivity(), MainActivity.class);
                // Starts MainActivity in a fresh task and finishes this activity, so back does not
                // return here.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                getActivity().finish();

                break;
            case R.id.ll_backup:


                // In this nested if/else, the first else belongs to the login check and the second
                // to the connectivity check.
                if (Utils.isConnected(getActivity()))
                    if (Utils.isLogin(getActivity()))
                        ((WSActivity)getActivity()).requestPutBackupFile();
                    else
                        WSActivity.showToast(getActivity(), getString(R.string.Dialog_No_Login_desc));
                else
                    WSActivity.showToast(getActivity(), getString(R.string.Toast_service_internet_err));

                break;
            case R.id.ll_restore:

                // Uses the same connectivity-then-login order as backup, but asks for the backup
                // file list instead.
                if (Utils.isConnected(getActivity()))
                    if (Utils.isLogin(getActivity()))
                        ((WSActivity)getActivity()).requestGetBackupFileList();
                    else
                        WSActivity.showToast(getActivity(), getString(R.string.Dialog_No_Login_desc));
                else
                    WSActivity.showToast(getActivity(), getString(R.string.Toast_service_internet_err));

                break;
        }
    }
}
