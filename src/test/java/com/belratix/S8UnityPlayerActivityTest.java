/*
 * Checks that the app's launcher intent names S8UnityPlayerActivity, and that starting the
 * activity sets appLaunchTimestamp to a wall-clock time.
 */
package com.belratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class S8UnityPlayerActivityTest {
    @Test
    public void launcherStartsTheActivityAndSetsTheTimestamp() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Read before setup, so a timestamp taken during setup falls between this reading and the
        // one after it.
        long before = System.currentTimeMillis();
        S8UnityPlayerActivity activity = Robolectric.buildActivity(S8UnityPlayerActivity.class, launch).setup().get();
        assertEquals(S8UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(activity.appLaunchTimestamp >= before && activity.appLaunchTimestamp <= System.currentTimeMillis());
    }
}
