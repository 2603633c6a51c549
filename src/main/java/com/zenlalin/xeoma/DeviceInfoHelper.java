package com.zenlalin.xeoma;

import android.os.Build;

class DeviceInfoHelper {

    /**
     * The device's maker, model, Android version and API level, e.g.
     * "Google Pixel 8, Android 14 (API 34)".
     */
    static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE +
                " (API " + Build.VERSION.SDK_INT + ")";
    }
}
