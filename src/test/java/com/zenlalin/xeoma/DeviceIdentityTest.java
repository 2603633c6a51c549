/*
 * Checks the identity and device facts the app reports. NoDrmScheme makes every MediaDrm
 * constructor throw, so getDeviceID must fall back to ANDROID_ID. The model and the default time
 * zone set before start must reach the core. The IMEI test shifts SDK_INT and the telephony
 * feature to find when getIMEI returns an IMEI.
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;
import java.util.UUID;

@Config(shadows = DeviceIdentityTest.NoDrmScheme.class)
public class DeviceIdentityTest extends AppTestSupport {

    /** A device on which no DRM scheme is supported. */
    @Implements(MediaDrm.class)
    public static class NoDrmScheme {
        @Implementation
        protected void __constructor__(UUID uuid) throws UnsupportedSchemeException {
            throw new UnsupportedSchemeException("unsupported");
        }
    }

    @Test
    public void deviceIdFallsBackToAndroidIdAndDeviceFactsReachTheCore() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ShadowBuild.setModel("Test Model 7");
        TimeZone defaultZone = TimeZone.getDefault();
        // The JVM-wide default zone is changed only while start runs and is restored in finally,
        // so later tests keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            start();
        } finally {
            TimeZone.setDefault(defaultZone);
        }
        assertEquals("a1b2c3", XeomaMain.getDeviceID());
        assertTrue(core("nativeOnCreate").get(0), core("nativeOnCreate").get(0).contains("Test Model 7"));
        assertEquals("[nativeSetCurrentTimeZoneID(America/New_York)]", core("nativeSetCurrentTimeZoneID").toString());
    }

    @Test
    public void imeiIsTheFirstSlotsBelowApi29OnTelephonyDevicesOnly() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setImei(0, "490154203237518");
        shadowOf(telephony).setImei(1, "356938035643809");
        start();
        // At the level the test runs at, which the finally block restores, the result is empty
        // even with the permission granted and both IMEIs set.
        assertEquals("", XeomaMain.getIMEI());

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals("", XeomaMain.getIMEI());
            // Below API 29 the telephony feature is the last condition: without it the result
            // stays empty, and with it the first slot's IMEI comes back, not the second's.
            shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
            assertEquals("490154203237518", XeomaMain.getIMEI());
        } finally {
            // SDK_INT is static, so leaving it at 28 would change every later test in the same
            // run.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
