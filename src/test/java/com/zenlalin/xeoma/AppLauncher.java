package com.zenlalin.xeoma;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test: starts the app in its host, Robolectric, as the launcher does, lets it run a few
 * seconds, then pauses, stops and destroys it, with Android's log (the native core stand-in's
 * lines among it) on the console. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        ActivityController<XeomaMain> app = Robolectric.buildActivity(XeomaMain.class,
                RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName)).setup();
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        app.pause().stop().destroy();
    }
}
