/*
 * Robolectric tests of app-wide behaviour. The first test checks that an exception escaping a
 * thread is written as one file under XeomaLog on external storage and is still passed on to the
 * handler that was the default before start(). The second runs a full pause-to-resume cycle, then
 * sends a locale-change broadcast and checks that the core gets one restart call and that both
 * notification channels come back.
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class LifecycleTest extends AppTestSupport {

    @Test
    public void uncaughtExceptionIsWrittenToTheLogFolderAndHandedOn() throws Exception {
        // The default handler is replaced by a recorder before start(), so the handler the app
        // installs finds the recorder as the one to pass errors on to. The finally block puts the
        // runner's own handler back whatever happens.
        Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.set(error));
        try {
            start();
            Thread failing = new Thread(() -> {
                throw new IllegalStateException("camera thread failed");
            });
            failing.start();
            failing.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(systemHandler);
        }
        // Exactly one log file is expected. Its text must hold the exception line and a stack
        // frame from this class, where the throwing lambda is defined.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "XeomaLog").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("java.lang.IllegalStateException: camera thread failed"));
        assertTrue(log, log.contains("at com.zenlalin.xeoma.LifecycleTest"));
        assertEquals("camera thread failed", handedOn.get().getMessage());
    }

    @Test
    public void localeChangeAfterStopAndStartRestartsTheCoreAndRenamesTheChannels() {
        XeomaMain activity = start();
        controller.pause().stop().restart().start().resume();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Both channels are deleted first, so finding them again proves that the locale change
        // recreated them.
        notifications.deleteNotificationChannel(activity.getString(R.string.default_notification_channel_id));
        notifications.deleteNotificationChannel(activity.getString(R.string.newsletter_channel_id));
        ShadowLog.clear();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Running the queued work records exactly one nativeOnReStart() call. The channels appear
        // only after another five seconds of main-looper time.
        ShadowLooper.idleMainLooper();
        assertEquals("[nativeOnReStart()]", core("nativeOnReStart").toString());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.default_notification_channel_name),
                notifications.getNotificationChannel(activity.getString(R.string.default_notification_channel_id)).getName());
        assertEquals(activity.getString(R.string.newsletter_channel_name),
                notifications.getNotificationChannel(activity.getString(R.string.newsletter_channel_id)).getName());
    }
}
