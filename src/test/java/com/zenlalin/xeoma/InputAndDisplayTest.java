/*
 * Checks how input and window state travel between the app and the core: touches, long presses,
 * keys, the soft keyboard, full-screen and bar modes with their insets, display scaling, the
 * clipboard, and sharing or opening content in other apps. Touches and keys reach the core some
 * time after dispatch. Each test therefore awaits the last expected line and then checks the
 * earlier ones in the log.
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class InputAndDisplayTest extends AppTestSupport {

    /**
     * Each pointer's id is its array index, and down time and event time are both now. For
     * POINTER_DOWN or POINTER_UP the caller puts the pointer index into the action itself.
     */
    private static MotionEvent touch(int action, float[][] pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][0];
            coords[i].y = pointers[i][1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, pointers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheCorePerPointerAndLongPressAsEvent1() {
        XeomaMain activity = start();
        CustomGLSurfaceView view = glView(activity);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[][]{{10, 20}}));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new float[][]{{10, 20}}));
        // Here the core gets 0 for the finger going down and 1 for it going up, both at the touch
        // point with pointer 0.
        awaitCore("nativeOnMouseEvent(1, 0, 10, 20, 0)");
        assertTrue(core().contains("nativeOnMouseEvent(0, 0, 10, 20, 0)"));

        // Pointer index 1 moved into the action's index bits, 1 << 8 = 256, marks the second
        // finger as the one going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[][]{{40, 100}}));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, new float[][]{{40, 100}, {200, 300}}));
        // The second finger's down gives 5 at its first point, and its up gives 6 at the point in
        // the up event, 215,330. Each line uses its own event's coordinates.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, new float[][]{{45, 110}, {215, 330}}));
        awaitCore("nativeOnMouseEvent(6, 0, 215, 330, 1)");
        assertTrue(core().contains("nativeOnMouseEvent(5, 0, 200, 300, 1)"));

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[][]{{30, 40}, {70, 80}}));
        // A move gives one line per pointer, as event 2, each with its own index and point.
        awaitCore("nativeOnMouseEvent(2, 0, 70, 80, 1)");
        assertTrue(core().contains("nativeOnMouseEvent(2, 0, 30, 40, 0)"));

        // A long press on the moved view, as the window delivers it, gives the view's own point.
        activity.setWindowOffset(0, 34);
        // With the view moved 34 px down, the window point 50,94 is 50,60 in the view, as 94 − 34
        // = 60.
        view.getRootView().dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[][]{{50, 94}}));
        // Advancing the looper's clock by a second passes the long-press timeout, after which the
        // same point comes again with 1 as the second value.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        awaitCore("nativeOnMouseEvent(0, 0, 50, 60, 0)");
        awaitCore("nativeOnMouseEvent(0, 1, 50, 60, 0)");
    }

    @Test
    public void keysGoAsCodesOrCharactersAndVolumeKeysStayUnconsumed() {
        CustomGLSurfaceView view = glView(start());
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // A multi-character key event sends each character as its own call: h as 104 and é as 233.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "hé", 0, 0)));
        // Volume keys and key-ups are not consumed, which leaves them to the rest of the system.
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        awaitCore("nativeOnKey(0, false)");
        // Enter goes as key code 66 with true, while the A key goes as the character 97, not as
        // its key code. Comparing the whole list also checks the order.
        assertEquals("[nativeOnKey(66, true), nativeOnKey(97, false), nativeOnKey(104, false), nativeOnKey(233, false), "
                + "nativeOnKey(0, false)]", core("nativeOnKey").toString());
    }

    @Test
    public void softKeyboardIsShownAndHiddenAndItsStateChangesReachTheCore() {
        XeomaMain activity = start();
        InputMethodManager ime = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.showKeyboard(true);
        assertTrue(shadowOf(ime).isSoftInputVisible());
        activity.showKeyboard(false);
        assertFalse(shadowOf(ime).isSoftInputVisible());

        WindowInsets shown = new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsets.Type.ime(), true).build();
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(shown);
        // The same shown insets are sent twice but reach the core once, so only a change of
        // keyboard state is passed on. Empty insets then report 0 and hidden.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(shown);
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals("[nativeOnChangeKeyboardState(300, true), nativeOnChangeKeyboardState(0, false)]",
                core("nativeOnChangeKeyboardState").toString());
    }

    private static boolean fullScreenFlag(XeomaMain activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private static String lastInsets() {
        List<String> insets = core("nativeOnApplyWindowInsets");
        return insets.get(insets.size() - 1);
    }

    @Test
    public void windowModesSetTheFlagAndTheInsetsThatTheCoreGets() {
        XeomaMain activity = start();
        CustomGLSurfaceView view = glView(activity);
        WindowInsets bars = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 50, 0, 100)).build();

        activity.setFullScreenMode(true);
        assertTrue(fullScreenFlag(activity));
        // In full-screen mode the core is told of no insets at all, though bars are present; out
        // of it the bar sizes pass through unchanged.
        view.onApplyWindowInsets(bars);
        assertEquals("nativeOnApplyWindowInsets(0, 0, 0, 0)", lastInsets());
        activity.setFullScreenMode(false);
        assertFalse(fullScreenFlag(activity));
        view.onApplyWindowInsets(bars);
        assertEquals("nativeOnApplyWindowInsets(0, 50, 0, 100)", lastInsets());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Turning to landscape sets full-screen by itself. Showing the bars then clears the flag,
        // yet the core still gets zero insets.
        controller.configurationChange(landscape);
        assertTrue(fullScreenFlag(activity));
        activity.setSystemBarsVisibility(true);
        assertFalse(fullScreenFlag(activity));
        view.onApplyWindowInsets(bars);
        assertEquals("nativeOnApplyWindowInsets(0, 0, 0, 0)", lastInsets());

        assertFalse(activity.isGestureNavigationEnabled());
        // The value 2 under navigation_mode in Settings.Secure is what makes
        // isGestureNavigationEnabled true here.
        Settings.Secure.putInt(activity.getContentResolver(), "navigation_mode", 2);
        assertTrue(activity.isGestureNavigationEnabled());

        activity.setWindowOffset(12, 34);
        assertEquals(12f, view.getTranslationX(), 0);
        assertEquals(34f, view.getTranslationY(), 0);

        stopApp();
        // An app started in landscape from the outset also goes full-screen when the bars are
        // hidden.
        RuntimeEnvironment.setQualifiers("land");
        activity = start();
        activity.setSystemBarsVisibility(false);
        assertTrue(fullScreenFlag(activity));
    }

    @Test
    public void scalingFollowsTheDisplayTable() {
        RuntimeEnvironment.setQualifiers("large-xhdpi");
        XeomaMain activity = start();
        // At large-xhdpi nativeOnCreate starts with 0 and 0.7 and the app's scaling is 1.0. At
        // large-xxxhdpi the second value becomes 1 and the scaling 0.8.
        assertTrue(core("nativeOnCreate").get(0).startsWith("nativeOnCreate(0, 0.7, "));
        assertEquals(1.0, activity.getDisplayScaling(), 0);
        stopApp();
        RuntimeEnvironment.setQualifiers("large-xxxhdpi");
        // Cleared so that core("nativeOnCreate").get(0) is the second start's call, not the
        // first's.
        ShadowLog.clear();
        assertEquals(0.8, start().getDisplayScaling(), 0);
        assertTrue(core("nativeOnCreate").get(0).matches("nativeOnCreate\\(\\d, 1, .*"));
    }

    @Test
    public void clipboardCarriesTextAndImages() {
        XeomaMain activity = start();
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        assertEquals("", activity.getTextFromClipboard());
        activity.setTextToClipboard("camera 7");
        assertEquals("camera 7", activity.getTextFromClipboard());

        activity.setImageToClipboard(base64Image());
        assertTrue(glView(activity).getImageBitmapFromClipboard().startsWith("content://media/"));
    }

    private static String base64Image() {
        return Base64.encodeToString(png(), Base64.DEFAULT);
    }

    @Test
    public void imageIsSharedThroughAChooserAndUrlsOpenInAViewer() {
        XeomaMain activity = start();
        activity.sendImageToAnotherApp(base64Image());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, which names image/jpeg as its type and carries the
        // image as a Uri stream extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);

        // Without a media store to write to, the chooser still opens.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(6);
        // Writing the image to the media store throws, and the chooser must still be started.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), () -> {
                    throw new IllegalStateException("storage unavailable");
                });
        activity.sendImageToAnotherApp(base64Image());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        activity.openURL("https://example.org/camera");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/camera", view.getDataString());

        // With activity checks on, starting an intent that nothing resolves fails. The app then
        // logs an error with the URL under the Custom GL Surface View tag instead of opening it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.openURL("nothing://opens-this");
        assertTrue(ShadowLog.getLogsForTag("Custom GL Surface View").get(0).msg.startsWith("ERROR Open URL: nothing://opens-this"));
    }
}
