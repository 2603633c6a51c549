/*
 * Takes a one-time snapshot of both SIM slots when getInstance runs: each slot's IMEI or device
 * id, whether its SIM is ready, and whether the phone has more than one slot. The getters only
 * return the stored values, so a later SIM or permission change needs a new instance.
 */
package com.zenlalin.xeoma;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Reads the device's two SIM slots: the IMEI (or device id) of each slot and whether its SIM is
 * ready. Reading the ids needs READ_PHONE_STATE; without it they are null.
 */
class TelephonyInfo {

    private String imeiSIM1;
    private String imeiSIM2;
    private boolean isSIM1Ready;
    private boolean isSIM2Ready;
    private boolean isDualSIM;

    /**
     * Private, so instances come only from getInstance, which sets every field.
     */
    private TelephonyInfo() {}

    static TelephonyInfo getInstance(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        TelephonyInfo info = new TelephonyInfo();

        info.imeiSIM1 = getDeviceIdBySlot(manager, 0);
        info.imeiSIM2 = getDeviceIdBySlot(manager, 1);
        info.isSIM1Ready = manager.getSimState(0) == TelephonyManager.SIM_STATE_READY;
        info.isSIM2Ready = manager.getSimState(1) == TelephonyManager.SIM_STATE_READY;
        // Slot 1 is always queried, but isDualSIM rests on the phone count alone, not on whether
        // that slot has an id or a ready SIM.
        info.isDualSIM = manager.getPhoneCount() > 1;

        return info;
    }

    private static String getDeviceIdBySlot(TelephonyManager manager, int slot) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return manager.getImei(slot);
            }
            return manager.getDeviceId(slot);
        } catch (SecurityException e) {
            return null;
        }
    }

    String getImeiSIM1() {
        return imeiSIM1;
    }

    String getImeiSIM2() {
        return imeiSIM2;
    }

    boolean isSIM1Ready() {
        return isSIM1Ready;
    }

    boolean isSIM2Ready() {
        return isSIM2Ready;
    }

    boolean isDualSIM() {
        return isDualSIM;
    }
}
