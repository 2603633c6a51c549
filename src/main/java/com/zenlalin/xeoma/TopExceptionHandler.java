package com.zenlalin.xeoma;

import android.os.Environment;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception with its stack trace to a log file under the external storage root,
 * the folder whose logs native code keeps too, then hands it on to the handler that was the
 * default before this one.
 */
class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    TopExceptionHandler() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));

        DebugLogger logger = new DebugLogger(Environment.getExternalStorageDirectory().getAbsolutePath());
        logger.writeLogMessage("Uncaught exception in thread " + thread.getName() + "\n" + stackTrace);
        logger.flush();
        logger.close();

        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
