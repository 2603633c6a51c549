/*
 * Checks the jobs the activity does with hardware and other apps: camera, microphone, permission
 * denials, updates, SMS, closing and relaunching, and the bridge's self-test methods. Each test
 * sets up features and shadowed hardware before start and delivers permission answers through
 * onRequestPermissionsResult. It then checks the core's log or the activity that was started. The
 * number of mic users the core reports is steered through the core.micUsers system property.
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.SmsManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceJobsTest extends AppTestSupport {
    /**
     * The request code under which result hands every permission answer to the activity.
     */
    private static final int REQUEST_PERMISSIONS_USER = 1001;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noMicUsers() {
        // A system property outlives the test, so a user count left set would change the
        // microphone behaviour of later tests.
        System.clearProperty("core.micUsers");
    }

    private void feature(String feature) {
        shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
    }

    private static void result(XeomaMain activity, String permission, int grant) {
        // Delivers one permission answer as the system would after a request. Setting the grant on
        // the app is a separate step, as the camera test shows.
        activity.onRequestPermissionsResult(REQUEST_PERMISSIONS_USER, new String[]{permission}, new int[]{grant});
    }

    @Test
    public void cameraOpensOnGrantSendsFramesAndFollowsPauseAndResume() throws Exception {
        feature(PackageManager.FEATURE_CAMERA_ANY);
        // A back camera is registered with both the old Camera API and camera2. Camera2's sensor
        // orientation of 90 is the value that travels with each frame to the core.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        XeomaMain activity = start();

        // Without CAMERA, startCamera returns false and asks for the permission, and
        // setCameraFocus returns false while no camera is open. The focus mode asked for here is
        // still applied once the camera opens.
        assertFalse(activity.startCamera());
        assertEquals(Manifest.permission.CAMERA, lastRequest(activity));
        assertFalse(activity.setCameraFocus(Camera.Parameters.FOCUS_MODE_INFINITY));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        result(activity, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        ShadowLooper.idleMainLooper();
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        // Four callback buffers are queued, and the focus mode from the earlier call is in the
        // opened camera's parameters.
        assertEquals(4, shadowOf(camera).getAddedCallbackBuffers().size());
        assertEquals(Camera.Parameters.FOCUS_MODE_INFINITY, camera.getParameters().getFocusMode());

        // A two-byte frame reaches the core with the size from the camera's own preview parameters
        // and the orientation 90. The log writes byte arrays as a count followed by hex bytes.
        shadowOf(camera).invokePreviewCallback(new byte[]{9, 8});
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals("[nativeProcessPreviewFrame([2 bytes: 09 08], " + size.width + ", " + size.height + ", 90)]",
                core("nativeProcessPreviewFrame").toString());

        controller.pause();
        // Pause releases the camera and resume opens a new one, so no Camera object stays valid
        // across a pause.
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        assertNotSame(camera, ReflectionHelpers.getField(activity, "camera"));
    }

    private void microphone() {
        feature(PackageManager.FEATURE_MICROPHONE);
        AudioDeviceInfo microphone = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build();
        // The builder fills only the port's profiles; the format lists that the app reads are set here.
        Object port = ReflectionHelpers.getField(microphone, "mPort");
        // 48000 is listed first, yet the next test shows the core is told 44100, so the app does
        // not simply take the first listed rate.
        ReflectionHelpers.setField(port, "mSamplingRates", new int[]{48000, 44100});
        ReflectionHelpers.setField(port, "mChannelMasks", new int[]{AudioFormat.CHANNEL_IN_MONO});
        ReflectionHelpers.setField(port, "mFormats", new int[]{AudioFormat.ENCODING_PCM_16BIT});
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).addInputDevice(microphone, false);
    }

    @Test
    public void microphoneAsksThenRecordsForTheCoreAndStopsWithoutUsers() {
        microphone();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Each read fills the requested range with 7 and reports all of it as read, so any
                // buffer from this source shows as 07 bytes in the core's log.
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
                return sizeInBytes;
            }
        });
        System.setProperty("core.micUsers", "1");
        XeomaMain activity = start();
        // The sound parameters are already in the core's log once start returns.
        assertEquals("[nativeSendSoundInfoParameters(44100, 1, 2)]", core("nativeSendSoundInfoParameters").toString());

        // With one mic user the app asks for RECORD_AUDIO on its own, and the request may come
        // after start returns, so it is awaited.
        assertEquals(Manifest.permission.RECORD_AUDIO, await(() -> lastRequest(activity)));
        result(activity, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        // The answer alone, with no grant set on the app, is enough here for recording to begin.
        awaitCore(line -> line.startsWith("nativeSendAudioBuffer([") && line.contains(" 07 07 07"));

        Object processor = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "microphoneProcessor"), "audioRecordProcessor");
        // Once the core reports zero users, the half-second wait gives the recorder time to stop,
        // after which its wrapper reports itself uninitialized.
        System.setProperty("core.micUsers", "0");
        awaitCore("nativeGetMicUsers() = 0");
        sleep(500);
        assertFalse(ReflectionHelpers.callInstanceMethod(processor, "getIsInitialized"));
    }

    /** A microphone that another app holds: each recorder is built but does not initialize. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        /**
         * Static so the test can read the count without a handle on the shadow instance. It is
         * never reset, so the check asks only for a count above zero.
         */
        static final AtomicInteger released = new AtomicInteger();

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return 3584;
        }

        @Implementation
        protected int getState() {
            return AudioRecord.STATE_UNINITIALIZED;
        }

        @Implementation
        protected void release() {
            released.incrementAndGet();
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aRecorderThatDoesNotInitializeIsReleased() {
        microphone();
        System.setProperty("core.micUsers", "1");
        // Only the answer is given, with no grant set on the app. A recorder that fails to
        // initialize must then be released.
        result(start(), Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        // await needs a non-null value to stop, so the condition is mapped to true or null.
        await(() -> BusyMicrophone.released.get() > 0 ? true : null);
    }

    @Test
    public void deniedPermissionsStopTheMicAsksAndOfferTheSettingsScreen() {
        XeomaMain activity = start();
        // While the rationale can still be shown, a denial is partial: the permission is missing
        // but not denied completely.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        result(activity, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        assertFalse(activity.hasAudioRecordPermission());
        assertFalse(activity.isAudioRecordPermissionDeniedCompletely());
        // With no rationale left, the next denial counts as complete. It brings up a dialog whose
        // positive button opens this app's page in the system settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        result(activity, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isAudioRecordPermissionDeniedCompletely());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_text), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so any work the click posted has run before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void updateAsksForStorageThenCopiesThePackageAndOpensTheInstaller() throws Exception {
        // On a device the public folders lie under external storage; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{80, 75, 3, 4});
        XeomaMain activity = start();
        activity.updateApplication(apk.getPath());
        ShadowLooper.idleMainLooper();
        // Without the storage permission, updateApplication asks for WRITE_EXTERNAL_STORAGE and
        // copies nothing; the xeoma folder under Downloads does not exist yet.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, lastRequest(activity));
        assertTrue(Files.notExists(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "xeoma").toPath()));
        shadowOf(activity).clearNextStartedActivities();

        // The answer alone, without a grant on the app, copies the package into Downloads/xeoma
        // under its own name. It then opens the copy through the app's content provider, so the
        // installer gets a content URI, not a file path.
        result(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "xeoma/update.apk");
        assertArrayEquals(new byte[]{80, 75, 3, 4}, Files.readAllBytes(copy.toPath()));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.zenlalin.xeoma.provider/updates/update.apk", installer.getDataString());

        // The first activity is torn down before start replaces the controller. In a Client build
        // the update makes no permission request at all.
        stopApp();
        buildType("Client");
        activity = start();
        activity.updateApplication(apk.getPath());
        ShadowLooper.idleMainLooper();
        assertNull(lastRequest(activity));
    }

    @Test
    public void smsIsSentInAFullBuildWithTelephonyAndPermission() {
        feature(PackageManager.FEATURE_TELEPHONY);
        XeomaMain activity = start();
        activity.sendSMS("+15550100", "motion");
        // Without SEND_SMS the first send only asks for the permission and sends nothing.
        assertEquals(Manifest.permission.SEND_SMS, lastRequest(activity));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        activity.sendSMS("+15550100", "motion");
        assertEquals("+15550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("motion", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        activity.sendSMS("+15550100", "");
        // An empty text goes out as a single space.
        assertEquals(" ", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void closeFinishesTheTaskAndARestartRelaunchesTheAppInANewTask() {
        XeomaMain activity = start();
        result(activity, Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
        // A READ_PHONE_STATE answer makes the app call nativeOnReStart once.
        assertEquals("[nativeOnReStart()]", core("nativeOnReStart").toString());
        activity.closeApplication();
        assertTrue(activity.isFinishing());
        stopApp();
        // The relaunch is read only after the activity has been destroyed, so it may be started as
        // late as the teardown.
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), relaunch.getComponent());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(flags, relaunch.getFlags() & flags);
    }

    @Test
    public void bridgeSelfTestMethodsEchoAppendAndCount() {
        XeomaMain activity = start();
        assertEquals(-7, activity.testMethodIntInt(-7));
        assertEquals("echo", activity.testMethodStringString("echo"));
        assertEquals(2.5, activity.testMethodDoubleDouble(2.5), 0);
        assertEquals('q', activity.testMethodCharChar('q'));
        activity.testMethodVoidVoid();
        activity.testMethodVoidString("x");
        assertEquals(2, activity.getTestMethodVoidCount());
        // A list comes back with -1 appended and a map with end=true added; 16 is the result
        // expected for these multi-parameter arguments.
        assertEquals(Arrays.asList(4, -1), activity.testMethodArrayListInt(new ArrayList<>(Arrays.asList(4))));
        assertEquals("{a=false, end=true}", activity.testMethodHashMapStringBool(new HashMap<>(Collections.singletonMap("a", false))).toString());
        assertEquals(16, activity.testMethodMulitParams(1, true, (short) 2, 3, "ab", 4.9,
                new ArrayList<>(Arrays.asList(1, 2)), new TreeMap<>(Collections.singletonMap("k", "v"))));
    }
}
