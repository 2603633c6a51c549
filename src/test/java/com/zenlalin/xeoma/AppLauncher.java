package com.zenlalin.xeoma;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import stubs.FolderDocumentsProvider;

/**
 * Not a test: starts the app in its host, Robolectric, as the launcher does, lets it run a few
 * seconds, then pauses, stops and destroys it, with Android's log (the native core stand-in's
 * lines among it) on the console. A folder of the host, served by the documents provider
 * stand-in, is granted as the shared folder. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        File sharedFolder = new File(application.getCacheDir(), "shared");
        sharedFolder.mkdirs();
        FolderDocumentsProvider.install(application, sharedFolder);
        ActivityController<XeomaMain> app = Robolectric.buildActivity(XeomaMain.class,
                application.getPackageManager().getLaunchIntentForPackage(application.getPackageName())).setup();
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        app.pause().stop().destroy();
    }
}
