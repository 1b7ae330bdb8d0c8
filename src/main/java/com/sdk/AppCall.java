/*
 * Holds the process-wide Application object and a debug logging flag: onCreate stores the instance
 * in a static field, then sets the flag from whether the installed package is marked debuggable.
 * Other classes read both through the static getters, so they see the instance and the right flag
 * only after onCreate has run.
 */
package com.sdk;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppCall extends Application {

    // Logging flag
    private static boolean mbLogging = false;

    // Variables
    private final String LOG_TAG = "[SDK]";
    private static AppCall mInstance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before InitAppState so any code that runs later can reach the context through
        // GetInstance.
        mInstance = this;

        InitAppState();
    }

    // -------------------------------------------------------------------------------------------
    // public/private functions
    // -------------------------------------------------------------------------------------------

    private void InitAppState() {
        InitLoggingState();
    }

    // Enable Logging status in debug signing mode
    private void InitLoggingState() {
        try {
            ApplicationInfo app_info = this.getPackageManager().getApplicationInfo(getPackageName(), 0);
            if (app_info != null) {
                // The mask keeps only the debuggable bit, so other flags set on the package do not
                // change the result.
                if ((app_info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
                    mbLogging = true;
                } else {
                    mbLogging = false;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the flag keeps its previous value, which is false unless it was
            // set earlier.
            e.printStackTrace();
        }
    }

    public static boolean IsLogging() {
        return mbLogging;
    }

    public static AppCall GetInstance() {
        return mInstance;
    }
}
