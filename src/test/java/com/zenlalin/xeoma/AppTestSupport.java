/*
 * Base for the app's Robolectric tests. start runs XeomaMain up to resumed and keeps the
 * controller, so stopApp can tear it down after each test. The core helpers read the core's calls
 * back out of the log under the NativeCore tag. await polls them while idling the main looper,
 * because some calls arrive only after looper work or a delay.
 */
package com.zenlalin.xeoma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Starts the app as the launcher does and reads what the native core stand-in received. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    ActivityController<XeomaMain> controller;

    XeomaMain start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    XeomaMain start(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // resumed and its startup calls are already in the log.
        controller = Robolectric.buildActivity(XeomaMain.class, intent).setup();
        return controller.get();
    }

    /** Each test stands for a new app process, so the storage support is asked anew. */
    @Before
    public void newProcess() {
        // The static field lives on across tests in one JVM, so a value set by an earlier test
        // would otherwise carry over into this one.
        ReflectionHelpers.setStaticField(StorageAccess.class, "isSharedStorageSupported", new AtomicBoolean(false));
    }

    @After
    public void stopApp() {
        // Skips a test that never started the app, and one that already destroyed it itself, for
        // example through stopApp before a second start.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Sets the build type that the manifest's meta-data gives: Full, Client or WD. */
    static void buildType(String type) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("XeomaType", type);
    }

    static String lastRequest(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == null ? null : request.requestedPermissions[0];
    }

    static CustomGLSurfaceView glView(Activity activity) {
        return (CustomGLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<String> core() {
        List<String> lines = new ArrayList<>();
        // Gives every message under NativeCore since the last ShadowLog.clear, in log order; tests
        // clear the log to see only the calls made after a given point.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeCore")) {
            lines.add(item.msg);
        }
        return lines;
    }

    static List<String> core(String name) {
        List<String> lines = new ArrayList<>();
        for (String line : core()) {
            // Requiring the opening parenthesis keeps a name from also matching a longer call name
            // that begins with it.
            if (line.startsWith(name + "(")) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** Waits up to 5 s, running the main looper, until the supplier gives a value, and returns it. */
    static <T> T await(Supplier<T> value) {
        // The deadline is wall-clock time. Each round idles the looper, checks, then sleeps 20 ms,
        // so at most about 5000 / 20 = 250 rounds run.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            T result = value.get();
            if (result != null) {
                return result;
            }
            sleep(20);
        }
        throw new AssertionError("not received in time; the core received " + core());
    }

    /** Waits until the core has received a line that passes, and returns it. */
    static String awaitCore(Predicate<String> test) {
        // Takes the first matching line anywhere in the log, so a line logged before the wait
        // began also counts unless the log was cleared.
        return await(() -> core().stream().filter(test).findFirst().orElse(null));
    }

    static String awaitCore(String line) {
        return awaitCore(line::equals);
    }

    /** A small PNG image. */
    static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown as an AssertionError so callers need no throws clause.
            throw new AssertionError(e);
        }
    }
}
