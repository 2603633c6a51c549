/*
 * Runs a callback's processTask over and over on one background thread, pausing sleepInterval
 * milliseconds between rounds, until stop is called. start sets the shared running flag before it
 * launches a fresh thread. stop clears the flag and waits for the thread to end; by then onStop
 * has run once on that thread.
 */
package com.zenlalin.xeoma;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

class TaskHandler {

    interface TaskHandlerCallback {
        void processTask();
        void onStop();
    }

    private InternalRunner internalRunner;
    private Thread internalRunnerThread;
    private long sleepInterval;
    private TaskHandlerCallback taskRunnerCallback;

    private AtomicBoolean isRunning;

    TaskHandler(long sleepInterval, TaskHandlerCallback callback) {
        isRunning = new AtomicBoolean(false);
        if (sleepInterval < 0) throw new IllegalArgumentException("Sleep interval must be >= 0");
        this.sleepInterval = sleepInterval;
        taskRunnerCallback = Objects.requireNonNull(callback);
        setRunningFlag(false);
    }

    void start() {
        setRunningFlag(true);
        // A Thread cannot be started twice, so each start builds a new one around the same runner.
        recreateThreadProcessors();
        internalRunnerThread.start();
    }

    void stop() {
        setRunningFlag(false);
        if (internalRunnerThread != null) {
            try {
                // The flag is read only between rounds and no interrupt is sent, so this waits for
                // the current task and any sleep to finish.
                internalRunnerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void setRunningFlag(boolean running) {
        isRunning.set(running);
    }

    private void recreateThreadProcessors() {
        if (internalRunner == null) {
            internalRunner = new InternalRunner();
        }
        internalRunnerThread = new Thread(internalRunner);
    }

    private class InternalRunner implements Runnable {
        @Override
        public void run() {
            while (isRunning.get()) {
                taskRunnerCallback.processTask();

                // With an interval of 0, tasks run back to back. An interrupted sleep is printed
                // and the loop keeps going.
                if (sleepInterval > 0) {
                    try {
                        Thread.sleep(sleepInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            taskRunnerCallback.onStop();
        }
    }
}
