/*
 * GL view that hands rendering, touch input and window insets to native code, and gives native
 * code the clipboard, image sharing, URL opening and system bar control. Touch values are copied
 * on the UI thread and posted with queueEvent, so native input runs on the GL thread alongside the
 * renderer callbacks. The context factory asks for OpenGL ES 3.0 and steps down to 2.0, then to a
 * context without attributes. windowDisplayMode and isPortrait are the shared state:
 * updateSystemBarsVisibility turns them into bar visibility and window flags, and
 * onApplyWindowInsets uses windowDisplayMode to choose the insets native code sees.
 */
package com.zenlalin.xeoma;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class CustomGLSurfaceView extends GLSurfaceView {

    private final String TAG = "Custom GL Surface View";

    /**
     * Static, so once a 3.0 context fails, every later context of every view is requested as 2.0.
     */
    private static double glVersion = 3.0;
    /**
     * Used only for long presses; all other touches are handled in onTouchEvent.
     */
    private GestureDetector gestureDetector;

    private ClipboardManager clipboardManager = null;
    private Activity activity;
    /**
     * Together with windowDisplayMode, this decides which bars updateSystemBarsVisibility shows.
     */
    private boolean isPortrait = true;
    private WindowDisplayMode windowDisplayMode = WindowDisplayMode.NoBorders;

    public CustomGLSurfaceView(Activity activity) {
        super(activity);
        this.activity = activity;

        setEGLContextFactory(new CustomContextFactory());
        setRenderer(new CustomRenderer());
        // Frames are drawn only on request or when the surface changes, not continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        initGestureDetector();
        setOnKeyListener(new KeyEventListener(this));
        // If this is null, every clipboard method does nothing or returns its empty result.
        clipboardManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                Log.v("Gesture Detector", "Long press detected");

                // View-local coordinates, as ordinary touches send them.
                final int xCoord = (int)e.getX();
                final int yCoord = (int)e.getY();
                final int pointerId = e.getPointerId(e.getActionIndex());

                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnMouseEvent(
                                0,
                                1,
                                xCoord,
                                yCoord,
                                pointerId);
                    }
                });
            }
        });
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // A null input type with a basic connection makes the soft keyboard send plain key events,
        // which reach the key listener set in the constructor.
        outAttrs.inputType = InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;

        return new BaseInputConnection(this, false);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        super.onTouchEvent(event);
        // The detector also sees every event, so a long press is reported in addition to its usual
        // down and up touches.
        gestureDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        int count = event.getPointerCount();

        // A move event carries every pointer, so with several fingers each pointer gets its own
        // native call. Example: two fingers moving give two calls with the same action and each
        // finger's id.
        if(action == MotionEvent.ACTION_MOVE && count > 1) {
            for(int i = 0; i < count; i++) {
                final int pointerId = event.getPointerId(i);
                final int xCoord = (int)event.getX(i);
                final int yCoord = (int)event.getY(i);
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnMouseEvent(action, 0, xCoord, yCoord, pointerId);
                    }
                });
            }
        } else {
            // Other actions concern only the pointer at the action index; for a one-finger move
            // that index is 0.
            final int pointerId = event.getPointerId(event.getActionIndex());
            final int xCoord = (int)event.getX(event.getActionIndex());
            final int yCoord = (int)event.getY(event.getActionIndex());

            queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeOnMouseEvent(action, 0, xCoord, yCoord, pointerId);
                }
            });
        }

        // Consuming every touch keeps the rest of each gesture coming to this view.
        return true;
    }

    /**
     * Returns the first clip item as text, or an empty string when there is no clipboard, no clip,
     * no text or an error.
     */
    public String getTextFromClipboard() {

        String result = "";

        if(clipboardManager != null) {
            try {
                ClipData data = clipboardManager.getPrimaryClip();
                if (data != null && data.getItemCount() > 0) {
                    CharSequence text = data.getItemAt(0).getText();
                    if(text != null) {
                        result = text.toString();
                    }
                }
            } catch(Exception e) {
                Log.e(TAG, "ERROR get text from clipboard. " + e.getLocalizedMessage());
            }
        }

        return result;
    }

    public void setTextToClipboard(String text) {

        if(clipboardManager != null) {
            try {
                // The text also serves as the clip's label.
                ClipData data = ClipData.newPlainText(text, text);
                clipboardManager.setPrimaryClip(data);
            } catch(Exception e) {
                Log.e(TAG, "ERROR set text to clipboard. " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns the first clip item's URI as a string, or an empty string when there is none.
     */
    public String getImageBitmapFromClipboard() {

        String result = "";
        Uri uri = getImageFromClipboard();
        if(uri != null) {
            result = uri.toString();
        }

        return result;
    }

    public Uri getImageFromClipboard() {

        Uri result = null;

        if(clipboardManager != null) {
            try {
                ClipData data = clipboardManager.getPrimaryClip();
                if (data != null && data.getItemCount() > 0) {
                    Uri uri = data.getItemAt(0).getUri();
                    if(uri != null) {
                        result = uri;
                    }
                }
            } catch(Exception e) {
                Log.e(TAG, "ERROR get text from clipboard. " + e.getLocalizedMessage());
            }
        }

        return result;
    }

    public void setImageToClipboard(String data) {

        if(clipboardManager != null) {
            try {
                // data holds Base64 image bytes. The image is saved to the media store, and the
                // clip carries that store URI rather than the pixels.
                byte[] decodedBytes = Base64.decode(data, Base64.DEFAULT);
                Bitmap decodedImage = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                Uri uri = getImageUri(getContext(), decodedImage);
                ClipData clipData = ClipData.newUri(getContext().getContentResolver(),"URI", uri);
                clipboardManager.setPrimaryClip(clipData);
            } catch(Exception e) {
                Log.e(TAG, "ERROR set URI to clipboard: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Saves the bitmap to the device's media store and returns the URI the store reported, or an
     * empty URI when the store takes no image.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {

        String path = "";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        } catch(Exception e) {
            Log.e(TAG, "ERROR get image uri: " + " " + e.getLocalizedMessage());
        }

        return Uri.parse(path == null ? "" : path);
    }

    /**
     * Decoding runs outside the try, so data that is not valid Base64 throws to the caller; only
     * starting the chooser is guarded.
     */
    public void sendImageToAnotherApp(String data) {

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        byte[] decodedBytes = Base64.decode(data, Base64.DEFAULT);
        Bitmap decodedImage = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        shareIntent.putExtra(Intent.EXTRA_STREAM, getImageUri(getContext(), decodedImage));
        shareIntent.setType("image/jpeg");
        // A null title lets the system use its default chooser text.
        Intent chooser = Intent.createChooser(shareIntent, null);
        try {
            activity.startActivity(chooser);
        } catch(Exception e) {
            Log.e(TAG, "ERROR Send To Another App: ");
        }
    }

    public void openURL(String url) {

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch(Exception e) {
            Log.e(TAG, "ERROR Open URL: " + url + ". " + e.getLocalizedMessage());
        }
    }

    private static class CustomContextFactory implements GLSurfaceView.EGLContextFactory {

        private final String TAG = "CustomContextFactory";
        /**
         * EGL attribute key for the requested client API version; in the attribute list it is
         * followed by the major version.
         */
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;


        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {


            // (int)glVersion gives 3 or 2, the major version that EGL expects.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, (int)glVersion, EGL10.EGL_NONE};

            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                    attrib_list);

            checkEglError("After eglCreateContext", egl);

            // If glVersion is 3.0, it drops to 2.0 and recurses once. The nested call cannot
            // recurse again because glVersion is no longer 3.0. If 2.0 also fails, a context is
            // created with a null attribute list. If glVersion was already 2.0 on entry, a failed
            // context is returned unchanged.
            if(context == null || context.equals(EGL10.EGL_NO_CONTEXT)) {

                // Fall back to OpenGL ES 2.0, then to a context without attributes
                if(glVersion == 3.0) {
                    Log.w(TAG, "Error creating openGL ES 3.0 context");
                    glVersion = 2.0;

                    EGLContext contextGLES2 = createContext(egl, display, config);
                    if (contextGLES2 == null || contextGLES2.equals(EGL10.EGL_NO_CONTEXT)) {
                        Log.w(TAG, "Error creating openGL ES 2.0 context");
                        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
                    } else {
                        context = contextGLES2;
                    }
                }
            }

            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Hands the surface's creation, its size changes and each frame to native code, which draws.
     */
    private class CustomRenderer implements GLSurfaceView.Renderer {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            nativeOnSurfaceCreated();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            nativeOnSurfaceChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            nativeOnDrawFrame();
        }
    }

    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        // eglGetError returns and clears one error per call, so looping until EGL_SUCCESS logs
        // every pending error.
        while((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e("CustomContextFactory", String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

    /**
     * event is 1 for a long press and 0 otherwise. Coordinates are view-local pixels truncated to
     * int.
     */
    public native void nativeOnMouseEvent(int action, int event, int xCoord, int yCoord, int pointerId);
    public native void nativeOnSurfaceCreated();
    public native void nativeOnSurfaceChanged(int width, int height);
    public native void nativeOnDrawFrame();

    /**
     * True only on Android Q or later when the secure setting navigation_mode equals 2. The
     * default -1 for a missing setting never matches.
     */
    public boolean isGestureNavigationEnabled() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                Settings.Secure.getInt(
                        getContext().getContentResolver(), "navigation_mode", -1
                ) == 2;
    }

    public void setIsPortrait(boolean isPortrait) {
        this.isPortrait = isPortrait;
        updateSystemBarsVisibility();
    }

    /**
     * Either choice leaves full-screen mode; full screen is entered only through
     * setFullScreenMode.
     */
    public void setSystemBarsVisibility(boolean showCaption) {
        windowDisplayMode = showCaption ? WindowDisplayMode.WithBorders : WindowDisplayMode.NoBorders;
        updateSystemBarsVisibility();
    }

    /**
     * Posted to the UI thread because callers may run elsewhere; runOnUiThread runs it at once
     * when already there. Example: landscape with NoBorders hides the status bar, shows
     * navigation, lets content go under the bars and sets FLAG_FULLSCREEN. Portrait with
     * WithBorders shows both bars, fits the content inside them, sends zero insets and clears the
     * flag.
     */
    public void updateSystemBarsVisibility() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowInsetsControllerCompat windowInsetsController =
                        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
                // Nothing changes when no controller is available.
                if (windowInsetsController == null) {
                    return;
                }

                // Full screen hides both bars and returns before the decor-fit and flag steps;
                // setFullScreenMode sets the flag itself.
                if(windowDisplayMode == WindowDisplayMode.FullScreen) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    }
                    windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
                    windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());
                    return;
                }

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }

                if(isPortrait) {
                    windowInsetsController.show(WindowInsetsCompat.Type.statusBars());
                } else {
                    windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
                    // Hidden bars can be brought back for a moment with a swipe.
                    windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
                windowInsetsController.show(WindowInsetsCompat.Type.navigationBars());

                // If true, then the whole application not overlap the system bars (caption and navigation bar)
                WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), windowDisplayMode == WindowDisplayMode.WithBorders);

                if(windowDisplayMode == WindowDisplayMode.WithBorders) {
                    // Ignore system bars in core.
                    CustomGLSurfaceView.this.nativeOnApplyWindowInsets(0, 0, 0, 0);
                }

                // FLAG_FULLSCREEN is on only in landscape without borders. This setAttributes call
                // also applies the cutout mode written into the same attributes above.
                setWindowFlag(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN, !isPortrait && windowDisplayMode != WindowDisplayMode.WithBorders);
            }
        });
    }

    /**
     * true enters full screen. false returns to NoBorders only from full screen, so WithBorders is
     * kept. This runs on the UI thread, so updateSystemBarsVisibility runs inline and the flag is
     * set after the bars are hidden.
     */
    public void setFullScreenMode(boolean visible) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(visible) {
                    windowDisplayMode = WindowDisplayMode.FullScreen;
                    updateSystemBarsVisibility();
                    setWindowFlag(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN, true);
                } else {
                    if(windowDisplayMode == WindowDisplayMode.FullScreen) {
                        windowDisplayMode = WindowDisplayMode.NoBorders;
                    }
                    updateSystemBarsVisibility();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        // Asks for insets on attach, so native code receives the current insets without waiting
        // for a change.
        requestApplyInsets();
        super.onAttachedToWindow();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        int left = insets.getSystemWindowInsetLeft();
        int right = insets.getSystemWindowInsetRight();
        int top = insets.getSystemWindowInsetTop();
        int bottom = insets.getSystemWindowInsetBottom();

        // With the bars hidden, or with content fitted inside them, native code gets zero insets.
        // Otherwise a 24-pixel status bar in portrait NoBorders arrives as top = 24.
        if(windowDisplayMode == WindowDisplayMode.FullScreen || windowDisplayMode == WindowDisplayMode.WithBorders) {
            left = right = top = bottom = 0;
        }

        nativeOnApplyWindowInsets(left, top, right, bottom);

        return super.onApplyWindowInsets(insets);
    }

    public native void nativeOnApplyWindowInsets(int left, int top, int right, int bottom);

    /**
     * Sets or clears only the given bits on the window's current attributes, then applies them.
     * The change takes effect only through setAttributes.
     */
    public static void setWindowFlag(final Activity activity, final int bits, boolean on) {
        final Window window = activity.getWindow();
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        if(on) {
            layoutParams.flags |= bits;
        } else {
            layoutParams.flags &= ~bits;
        }

        window.setAttributes(layoutParams);
    }

    /**
     * NoBorders draws under the bars and forwards their insets. WithBorders fits content inside
     * the bars. FullScreen hides both bars.
     */
    private enum WindowDisplayMode {
        NoBorders,
        WithBorders,
        FullScreen
    }
}
