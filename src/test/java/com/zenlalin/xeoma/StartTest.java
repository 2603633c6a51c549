/*
 * Tests of the start sequence the activity drives in the core: the call order up to
 * nativeOnCreate, the start code passed as its first argument, and whether OEM data in the package
 * assets is passed on. startCode() runs one start and stop and reads that code from the recorded
 * calls. Successive calls within a test therefore see the state left by earlier stops.
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StartTest extends AppTestSupport {

    @Test
    public void startHandsEveryPartToTheCoreInOrder() {
        XeomaMain activity = start();

        List<String> lines = core();
        // nativeInitJava() must be the first call. The document folder and time zone must reach
        // the core before nativeOnCreate, whose arguments begin with 0, 1.
        assertEquals("nativeInitJava()", lines.get(0));
        String onCreate = core("nativeOnCreate").get(0);
        assertTrue(onCreate, onCreate.startsWith("nativeOnCreate(0, 1, "));
        assertTrue(lines.indexOf(core("nativeSetDocumentDirPath").get(0)) < lines.indexOf(onCreate));
        assertTrue(lines.indexOf(core("nativeSetCurrentTimeZoneID").get(0)) < lines.indexOf(onCreate));
        assertNotNull(glView(activity));
        awaitCore("nativeOnStart()");
    }

    /** Starts the app, stops it and gives the start code that nativeOnCreate received. */
    private int startCode() {
        ShadowLog.clear();
        start();
        stopApp();
        // The regex keeps the first number, so nativeOnCreate(4, 1, ...) gives 4.
        return Integer.parseInt(core("nativeOnCreate").get(0).replaceAll("nativeOnCreate\\((\\d+),.*", "$1"));
    }

    @Test
    public void startModeFollowsTheInstallerTheBuildAndTheLastStop() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The codes per run are 0 at first, 2 after a stop, 4 on the first start once an installer
        // is set and 3 after that, and 5 for a Client build.
        assertEquals(0, startCode());
        assertEquals(2, startCode());
        packageManager.setInstallerPackageName(packageName, "com.android.vending");
        assertEquals(4, startCode());
        assertEquals(3, startCode());
        buildType("Client");
        assertEquals(5, startCode());
    }

    @Test
    public void oemResourcesReachTheCoreOnlyWhenThePackageCarriesThem() throws Exception {
        start();
        assertTrue(core("nativeInitOEMResources").isEmpty());
        assertEquals(1, core("nativeOnCreate").size());
        stopApp();

        // An asset-only APK added to the app's assets stands for a package that carries the data.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "oem.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + CommonConstants.SERIALIZED_DATA_KEY));
            zip.write(new byte[]{1, 2, (byte) 0xfe});
        }
        // addAssetPath is called by reflection to add the zip to the app's assets. On the next
        // start, the core must receive exactly the three bytes of that entry.
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication().getAssets(), "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
        ShadowLog.clear();
        start();
        assertEquals("[nativeInitOEMResources([3 bytes: 01 02 fe])]", core("nativeInitOEMResources").toString());
    }
}
