/*
 * Counts started activities and runs NFC foreground dispatch for NDEF messages carrying the app's
 * MIME type. onCreate registers this object for activity lifecycle callbacks and fetches the
 * default NFC adapter. onActivityCreated builds the NDEF filter, and onActivityStarted builds a
 * pending intent that relaunches the started activity's class. onActivityResumed and
 * onActivityPaused then enable and disable dispatch with these, so the filter and intent must
 * exist before the first resume.
 */
package torvinor.apk;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;

import com.sdk.AppCall;

public class BP01System extends AppCall implements Application.ActivityLifecycleCallbacks {
    public static final int DATA_BASE_VERSION = 1;
    /**
     * shared preferences name
     */
    public static final String PREFERENCES = "[BP01]";
    /**
     * log message tag
     */
    private final String LOG_TAG = "[BP01System]";
    /**
     * MIME type for NDEF foreground dispatch
     */
    private final String mimeType = "application/torvinor.apk";
    /**
     * number of started activities
     */
    private int mActivityCounter = 0;
    /**
     * Null when the device has no NFC adapter, in which case resume and pause never touch
     * foreground dispatch.
     */
    private NfcAdapter mNFCAdapter = null;
    /**
     * Rebuilt on every activity creation and always holds a single filter.
     */
    private IntentFilter[] mNDEFFilters = null;
    /**
     * Replaced on each start, so dispatch always targets the class of the most recently started
     * activity.
     */
    private PendingIntent mNDEFPendingIntent = null;

    public int GetActivityCounter() {
        return mActivityCounter;
    }

    @Override
    public void onActivityCreated(Activity activity, android.os.Bundle savedInstanceState) {
        Log.i(LOG_TAG, "# onActivityCreated : " + activity.getClass().getSimpleName() + ", # stack count : " + mActivityCounter);
        IntentFilter                tFilter             = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

        try {
            tFilter.addDataType(mimeType);
        }
        catch (IntentFilter.MalformedMimeTypeException e) {
            // On a malformed type the filter is still stored, but without any data type.
            e.printStackTrace();
        }
        mNDEFFilters =  new IntentFilter[] {tFilter};
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.i(LOG_TAG, "# onActivityDestroyed : " + activity.getClass().getSimpleName() + ", # stack count : " + mActivityCounter);
        // Unregisters the callbacks once no activity is started, so later activities get no
        // dispatch setup until the application is created again. An activity destroyed to be
        // recreated (rotation) keeps them for its new instance.
        if (mActivityCounter == 0 && !activity.isChangingConfigurations()) {
            unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i(LOG_TAG, "# onActivityPaused : " + activity.getClass().getSimpleName() + ", # stack count : " + mActivityCounter);
        if (mNFCAdapter != null) {
            Log.i(LOG_TAG, "Disable Foregroud Dispatch");
            mNFCAdapter.disableForegroundDispatch(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i(LOG_TAG, "# onActivityResumed : " + activity.getClass().getSimpleName() + ", # stack count : " + mActivityCounter);
        if (mNFCAdapter != null) {
            Log.i(LOG_TAG, "Ensable Foregroud Dispatch");
            // Dispatch may only be enabled while the activity is resumed, which is why
            // onActivityPaused disables it; the null tech list leaves matching to the NDEF
            // filters.
            mNFCAdapter.enableForegroundDispatch(activity, mNDEFPendingIntent, mNDEFFilters, null);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.i(LOG_TAG, "# onActivitySaveInstanceState : " + activity.getClass().getSimpleName() + ", # stack count : " + mActivityCounter);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Paired with the decrement in onActivityStopped. For example, A starts (1), B starts (2)
        // and A stops (1), so the counter equals the number of started activities.
        mActivityCounter++;
        Log.i(LOG_TAG, "# onActivityStarted : " + activity.getClass().getSimpleName() + ", # stack count : " + mActivityCounter);
        // The flags bring an existing instance of the class to the top instead of stacking a new
        // one.
        mNDEFPendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mActivityCounter--;
        Log.i(LOG_TAG, "# onActivityStopped : " + activity.getClass().getSimpleName() + ", # stack count : " + mActivityCounter);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        mNFCAdapter = NfcAdapter.getDefaultAdapter(this);
    }

}
