/*
 * Receives Firebase Cloud Messaging pushes and, when XeomaMain.isCurrentAppInFront() reports
 * false, turns each into a system notification. The title, body and optional image URL come from
 * the message's notification block. The image is downloaded before the notification is built. Data
 * payload entries become extras on an intent that reopens XeomaMain. New registration tokens go to
 * native code, which is reachable because the static block loads the native libraries when the
 * class loads.
 */
package com.zenlalin.xeoma;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class XeomaFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "XeomaFirebaseMsgService";

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("mgraphxeoma");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // When the app is in front the message is dropped here and no notification is shown.
        boolean appInForeground = XeomaMain.isCurrentAppInFront();
        if (!appInForeground)
            showNotification(remoteMessage);
    }

    private void showNotification(RemoteMessage remoteMessage)
    {
        Map<String, String> payload = null;
        String messageTitle = null;
        String messageBody = null;

        // An empty data map leaves payload null, so no extras are added to the intent later.
        if (remoteMessage.getData().size() > 0)
            payload = remoteMessage.getData();

        Bitmap bitmap = null;

        if (remoteMessage.getNotification() != null)
        {
            messageTitle = remoteMessage.getNotification().getTitle();
            messageBody = remoteMessage.getNotification().getBody();
            Uri url = remoteMessage.getNotification().getImageUrl();
            // The download blocks this callback until it finishes or fails, and a failure leaves
            // bitmap null.
            if (url != null)
                bitmap = getBitmapFromURL(url.toString());
        }

        showNotification(messageTitle, messageBody, bitmap, payload);
    }

    @Override
    public void onNewToken(String token)
    {
        // The token is tagged with the Firebase constant so native code knows which messaging
        // system issued it.
        nativeSetCloudMessagingNotificationToken(token, XeomaMain.CLOUD_MESSAGING_SYSTEM_GOOGLE_FIREBASE);
    }

    /**
     * Returns null on any exception, such as a malformed URL or an I/O error, and decodeStream
     * also yields null for data it cannot decode.
     */
    private Bitmap getBitmapFromURL(String strURL)
    {
        try
        {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                // Runs after the stream is closed, whether decoding returned or threw.
                connection.disconnect();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private void showNotification(String title, String messageBody, Bitmap bigImage, Map<String, String> extras)
    {
        Intent intent = new Intent(this, XeomaMain.class);
        // With these flags an existing XeomaMain at the top of the task is reused instead of a new
        // one stacked on it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (extras != null)
            for (Map.Entry<String, String> entry : extras.entrySet())
                intent.putExtra(entry.getKey(), entry.getValue());

        String channelId = getString(R.string.default_notification_channel_id);
        int flags = PendingIntent.FLAG_ONE_SHOT;

        // From Android 12 a mutability flag is required, so the flags become FLAG_IMMUTABLE alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags = PendingIntent.FLAG_IMMUTABLE;

        // The cast applies before the mask, so the request code is the low 16 bits of the clock,
        // from 0 to 65535. For example, a time of 0x1A2B3 ms gives 0xA2B3.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() & 0xffff, intent, flags);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setColor(getResources().getColor(R.color.colorAccent))
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigImage));


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * This method is implemented in one of the libraries loaded by the static block.
     */
    public native void nativeSetCloudMessagingNotificationToken(String Token, int TokenType);
}
