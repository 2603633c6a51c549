/*
 * Thin static wrappers over platform calls used by the main activity: a typed system-service
 * lookup on that activity, construction of a notification channel, setting the display-cutout mode
 * on window layout params, and a prepare hook whose body is empty.
 */
package com.zenlalin.xeoma;

import android.app.NotificationChannel;
import android.view.WindowManager;

public final class XeomaApiHelper {

     public static Object getSystemService(XeomaMain ctx, Class cls) {
          return ctx.getSystemService(cls);
     }

     public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
          return new NotificationChannel(id, name, importance);
     }

     public static void prepare() {

     }

     public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
          params.layoutInDisplayCutoutMode = mode;
     }
}
