/*
 * Answers, on each call, whether the system reports low memory. Each call fills a new MemoryInfo
 * and nothing is cached, so a change in that state shows on the next call.
 */
package com.zenlalin.xeoma;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Answers from the system's low-memory state.
 */
class MemoryHelper {

    private final ActivityManager activityManager;

    MemoryHelper(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    boolean isLowMemoryDetected() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }
}
