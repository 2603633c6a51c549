/*
 * Turns a view's key events into calls to a native key handler, queued to run on the GL surface's
 * render thread. Special keys (delete, enter, back and the D-pad) are sent as key codes flagged
 * true. Other keys and multi-character input are sent as Unicode characters flagged false.
 */
package com.zenlalin.xeoma;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

class KeyEventListener implements View.OnKeyListener {
    private static final String LOG_TAG = "Key Event Listener";

    private GLSurfaceView glSurfaceView;

    KeyEventListener(GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean isEventProcessed = false;
        int action = event.getAction();

        // An ACTION_MULTIPLE event with an unknown key code carries a string of text rather than
        // one key, so each character is forwarded in order.
        if (action == KeyEvent.ACTION_MULTIPLE && keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            String characters = event.getCharacters();
            Log.d(LOG_TAG, "Action Multiple: " + characters);

            onMultipleKeysEvent(characters);
            isEventProcessed = true;
        }

        if (action == KeyEvent.ACTION_DOWN) {
            Log.d(LOG_TAG, "Action Down: " + keyCode);

            if (isSpecialKeyCode(keyCode)) {
                onKeyEvent(keyCode, true);
            } else {
                // getUnicodeChar returns 0 for keys that produce no character, and that 0 is still
                // forwarded.
                onKeyEvent(event.getUnicodeChar(), false);
            }

            isEventProcessed = true;
        }

        // Volume keys always report unhandled so the system still changes the volume, even when a
        // key-down was already forwarded above.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }
        
        // Key-up events and other actions fall through as false.
        return isEventProcessed;
    }

    private void onKeyEvent(final int keyCode, final boolean isSpecialKeyCode) {
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeOnKey(keyCode, isSpecialKeyCode);
            }
        });
    }

    private void onMultipleKeysEvent(final String keyCodes) {
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < keyCodes.length(); i++) {
                    nativeOnKey(keyCodes.charAt(i), false);
                }
            }
        });
    }

    private boolean isSpecialKeyCode(int keyCode) {
        return (keyCode == KeyEvent.KEYCODE_DEL ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_BACK ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER);
    }

    public native void nativeOnKey(final int keyCode, final boolean isSpecialKeyCode);
}
