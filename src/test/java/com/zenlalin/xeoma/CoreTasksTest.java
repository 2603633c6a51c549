/*
 * Checks the app's dealings with the core that do not come from user input: the periodic polls,
 * the low-memory flag, the renderer callbacks and render requests. Renderer and GL-thread
 * internals are reached by reflection, since GLSurfaceView keeps them private.
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class CoreTasksTest extends AppTestSupport {

    /**
     * Each name must show up at least once while the app is resumed; awaiting the name plus the
     * opening parenthesis ignores the arguments.
     */
    private static final String[] TASK_CALLS = {"nativeProcessSMS", "nativeSetCameraParameter", "nativeSetLowMemory",
            "nativeProcessUpdateRequest", "nativeProcessCameraRequests", "nativeIsRenderingRequested", "nativeOnIdle",
            "nativeCheckKeyboardVisibility"};

    @Test
    public void periodicTasksPollTheCoreWhileResumedOnly() {
        start();
        for (String call : TASK_CALLS) {
            awaitCore(line -> line.startsWith(call + "("));
        }
        controller.pause();
        // Cleared after the pause, so any line in the next 1.5 s would come from a task still
        // running while paused.
        ShadowLog.clear();
        sleep(1500);
        assertEquals("[]", core().toString());
    }

    @Test
    public void lowMemoryStateReachesTheCore() {
        XeomaMain activity = start();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.lowMemory = true;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        awaitCore("nativeSetLowMemory(true)");
        memoryInfo.lowMemory = false;
        // Cleared so that a false can only come from a poll after the change.
        ShadowLog.clear();
        awaitCore("nativeSetLowMemory(false)");
    }

    @Test
    public void rendererHandsTheSurfaceAndFramesToTheCore() {
        XeomaMain activity = start();
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(glView(activity), "mRenderer");
        // The callbacks run directly on the test thread with null GL arguments, and they still
        // reach the core.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        renderer.onDrawFrame(null);
        assertTrue(core().containsAll(Arrays.asList(
                "nativeOnSurfaceCreated()", "nativeOnSurfaceChanged(640, 480)", "nativeOnDrawFrame()")));
    }

    @Test
    public void renderIsRequestedOnlyWhenTheCoreAsks() {
        XeomaMain activity = start();
        controller.pause();
        Object glThread = ReflectionHelpers.getField(glView(activity), "mGLThread");
        activity.processRenderingRequest();
        // The flag is reset between the calls so that the second call's effect shows on its own;
        // with no surface size given yet, the flag must stay false.
        ReflectionHelpers.setField(glThread, "mRequestRender", false);
        activity.processRenderingRequest();
        assertFalse(ReflectionHelpers.getField(glThread, "mRequestRender"));

        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(glView(activity), "mRenderer");
        renderer.onSurfaceChanged(null, 320, 240);
        // Once onSurfaceChanged has given the renderer a size, the same call sets the GL thread's
        // request flag.
        activity.processRenderingRequest();
        assertTrue(ReflectionHelpers.getField(glThread, "mRequestRender"));
    }
}
