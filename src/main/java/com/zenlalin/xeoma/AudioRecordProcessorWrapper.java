/*
 * Drives AudioRecordProcessor from a TaskHandler. start and stop delegate to the handler, whose
 * processTask callback runs one capture pass and whose onStop callback stops and releases the
 * recorder.
 */
package com.zenlalin.xeoma;

import android.util.Log;

class AudioRecordProcessorWrapper {

    private static final String LOG_TAG = "Audio Record Processor Wrapper";

    private TaskHandler audioRecordingTaskHandler;
    private AudioRecordProcessor audioRecordProcessor;

    AudioRecordProcessorWrapper(XeomaMain.MessageHandler messageHandler, int audioSource, XeomaMain parent) {
        audioRecordProcessor = new AudioRecordProcessor(audioSource, messageHandler, parent);
        audioRecordingTaskHandler = new TaskHandler(0, new TaskHandler.TaskHandlerCallback() {
            @Override
            public void processTask() {
                audioRecordProcessor.processAudioBuffer();
            }

            @Override
            public void onStop() {
                // Without this, stopping the task would leave the recorder holding the microphone.
                audioRecordProcessor.stopRecording();
            }
        });
    }

    void start() {
        Log.d(LOG_TAG, "Start ...");

        audioRecordingTaskHandler.start();
    }

    void stop() {
        Log.d(LOG_TAG, "Stop ...");

        audioRecordingTaskHandler.stop();
    }
}
