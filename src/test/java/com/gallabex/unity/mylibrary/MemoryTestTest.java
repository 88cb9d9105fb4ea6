/*
 * Sets ActivityManager memory info through the shadow, constructs MemoryTest with the context,
 * then checks its static getters. The low-memory flag must match, and the byte counts 1000, 200
 * and 4000 must come back as equal floats.
 */
package com.gallabex.unity.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoryTestTest {
    @Test
    public void gettersReturnTheSystemsMemoryInfo() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.lowMemory = true;
        info.availMem = 1000;
        info.threshold = 200;
        info.totalMem = 4000;
        // Set before MemoryTest is constructed so the getters read these values.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        // Only construction is needed; the getters are called on the class, not on this instance.
        new MemoryTest(context);
        assertTrue(MemoryTest.IsLowMemory());
        assertEquals(1000f, MemoryTest.AvailMem(), 0);
        assertEquals(200f, MemoryTest.MemoryThreshold(), 0);
        assertEquals(4000f, MemoryTest.TotalMemory(), 0);
    }
}
