/*
 * Tests of how pushed cloud messages become notifications and how their data reaches the core.
 * message() builds a RemoteMessage whose bundle holds a notification title, body and image URL
 * plus the _s and _a data keys, and service() creates a fresh messaging service to receive it.
 * Whether the app is in front, between start() and stopApp(), decides if a notification is posted.
 * Tapping a notification relaunches XeomaMain with the data, and that launch passes the data to
 * the core. Channel creation depends on the build type chosen through buildType().
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;

public class PushNotificationsTest extends AppTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * Every message has the same title and body, so tests tell notifications apart only by the
     * picture or by the extras of the tap intent.
     */
    private static RemoteMessage message(String imageUrl) {
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Motion");
        data.putString("gcm.n.body", "Camera 3 saw motion");
        data.putString("gcm.n.image", imageUrl);
        data.putString("_s", "server-9");
        data.putString("_a", "account-4");
        return new RemoteMessage(data);
    }

    private static XeomaFirebaseMessagingService service() {
        return Robolectric.buildService(XeomaFirebaseMessagingService.class).create().get();
    }

    @Test
    public void backgroundMessageIsShownWithItsPayloadAndForegroundMessageIsNot() {
        start();
        // While the started app is in front, nothing is posted. After stopApp(), the same message
        // produces a notification.
        service().onMessageReceived(message(null));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        stopApp();

        service().onMessageReceived(message(null));
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("Motion", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Camera 3 saw motion", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_notification, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.colorAccent), notification.color);
        // The saved tap intent must open XeomaMain and carry _s and _a unchanged, which is the
        // data the launch test below feeds back into the core.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(XeomaMain.class.getName(), tap.getComponent().getClassName());
        assertEquals("server-9", tap.getStringExtra("_s"));
        assertEquals("account-4", tap.getStringExtra("_a"));
    }

    @Test
    public void pictureIsShownWhenItsServerAnswersOnly() throws Exception {
        byte[] png = png();
        // Port 0 lets the system pick a free port, which is read back to build the URL. start() is
        // never called here, so the app is not in front and every message is shown.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/snapshot.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/snapshot.png";
        try {
            service().onMessageReceived(message(url));
            assertNotNull(shadowOf(notifications).getNotification(0).extras.get(Notification.EXTRA_PICTURE));
        } finally {
            server.stop(0);
        }
        // The server is stopped by now, so the picture download fails, yet the notification is
        // still posted with its title and without a picture.
        service().onMessageReceived(message(url));
        Notification withoutPicture = shadowOf(notifications).getNotification(0);
        assertEquals("Motion", withoutPicture.extras.getString(Notification.EXTRA_TITLE));
        assertNull(withoutPicture.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void tokensReachTheCoreAndAFailedTokenRequestLetsTheStartGoOn() {
        XeomaMain activity = start();
        // With the app started and in front, no token has reached the core during start(), and the
        // start still completed. A later onNewToken() call reaches the core once, as (token-1, 0).
        assertTrue(XeomaMain.isCurrentAppInFront());
        assertTrue(core("nativeSetCloudMessagingNotificationToken").isEmpty());
        service().onNewToken("token-1");
        assertEquals("[nativeSetCloudMessagingNotificationToken(token-1, 0)]",
                core("nativeSetCloudMessagingNotificationToken").toString());
    }

    @Test
    public void tappedNotificationDataReachesTheCoreOnlyWithServerAndAccount() {
        // Each launch extra, including the int camera 3, reaches the core as one name/value call.
        // The new-notification call must come after the last of them.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("_s", "server-9").putExtra("_a", "account-4").putExtra("camera", 3);
        start(launch);
        List<String> lines = core();
        assertTrue(lines.containsAll(List.of("nativeAddCloudMessagingNotificationData(_s, server-9)",
                "nativeAddCloudMessagingNotificationData(_a, account-4)", "nativeAddCloudMessagingNotificationData(camera, 3)")));
        assertTrue(lines.indexOf("nativeSetNewCloudMessagingNotification()")
                > lines.indexOf("nativeAddCloudMessagingNotificationData(camera, 3)"));

        ShadowLog.clear();
        // An intent with _s but no _a adds no data and clears the earlier data once. Relaunching
        // with the full intent signals exactly one new notification.
        controller.newIntent(new Intent().putExtra("_s", "server-9"));
        assertTrue(core("nativeAddCloudMessagingNotificationData").isEmpty());
        assertEquals(1, core("nativeClearCloudMessagingNotificationData").size());
        controller.newIntent(launch);
        assertEquals(1, core("nativeSetNewCloudMessagingNotification").size());
    }

    @Test
    public void channelsExistOutsideWdBuildsAndTheCoreAsksForThePostPermissionByName() throws Exception {
        // A WD build creates no channels. After stopApp(), a Full build creates both, with names
        // taken from the string resources.
        buildType("WD");
        start();
        assertTrue(notifications.getNotificationChannels().isEmpty());
        stopApp();
        buildType("Full");
        ShadowLog.clear();
        XeomaMain activity = start();
        assertEquals(app.getString(R.string.default_notification_channel_name),
                notifications.getNotificationChannel(app.getString(R.string.default_notification_channel_id)).getName());
        assertEquals(app.getString(R.string.newsletter_channel_name),
                notifications.getNotificationChannel(app.getString(R.string.newsletter_channel_id)).getName());

        // The core receives the name of an activity method. The regex keeps what lies inside the
        // parentheses, turning nativeSetNotificationPermissionsRequestMethod(m) into m. Invoking m
        // by reflection must request POST_NOTIFICATIONS and leave the activity alive.
        String name = core("nativeSetNotificationPermissionsRequestMethod").get(0).replaceAll(".*\\((.*)\\)", "$1");
        Method request = XeomaMain.class.getDeclaredMethod(name);
        request.setAccessible(true);
        request.invoke(activity);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, lastRequest(activity));
        assertFalse(activity.isDestroyed());
    }
}
