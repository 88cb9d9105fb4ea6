/*
 * Reports device memory figures from ActivityManager through static methods. The constructor
 * stores the ActivityManager and one MemoryInfo in static fields, so it must run before any static
 * method is called. Each method refills that shared MemoryInfo and returns one of its fields.
 */
package com.gallabex.unity.mylibrary;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryTest {
    private Context context;
    static ActivityManager  activityManager;
    static ActivityManager.MemoryInfo memoryInfo;

    public MemoryTest(Context ctx ){
        context = ctx;
        activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        memoryInfo = new ActivityManager.MemoryInfo();

    }
    public static boolean IsLowMemory(){
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }
    /**
     * MemoryInfo holds these byte counts as longs, which are widened to float on return.
     */
    public static float AvailMem(){
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }
    public static float MemoryThreshold(){
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.threshold;
    }
    public static float TotalMemory(){
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }
}
