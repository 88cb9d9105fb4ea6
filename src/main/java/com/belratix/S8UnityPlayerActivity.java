/*
 * Unity activity that records launch time in milliseconds before the base onCreate runs, then
 * loads android.os.AsyncTask by name.
 */
package com.belratix;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class S8UnityPlayerActivity extends UnityPlayerActivity {
    private static final String LOG_TAG = S8UnityPlayerActivity.class.getSimpleName();

    public long appLaunchTimestamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appLaunchTimestamp = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        // Preload the AsyncTask class
        loadClassByName("android.os.AsyncTask");
    }

    private void loadClassByName(String className) {
        try {
            // Any Throwable, including a linkage error, is only logged as a warning, so startup
            // continues.
            Class.forName(className);
        } catch (Throwable ex) {
            Log.w(LOG_TAG, "Failed to initialize " + className + " class with error " + ex.getMessage());
        }
    }
}
