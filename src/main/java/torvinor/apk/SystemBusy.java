/*
 * Fragment that only inflates the system_busy layout; SetupActivity adds it as a busy overlay
 * under the SystemBusy.NAME tag and removes it by that tag.
 */
package torvinor.apk;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SystemBusy extends Fragment{
    private final String LOG_TAG = "[SystemBusy]";
    public static final String NAME = SystemBusy.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.system_busy, container, false);
    }
}
