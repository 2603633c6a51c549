/*
 * Captures microphone audio on demand and passes it to native code, one pass at a time. The
 * constructor picks a sample rate, channel mask and encoding from the preferred input device and
 * reports them to native code. Each processAudioBuffer pass asks native code how many microphone
 * users there are. It then either asks the activity for permission or creates, starts or stops an
 * AudioRecord to match, and forwards the chunk it reads. The recorder, its buffer and
 * isInitialized are shared state that createRecorder sets up and stopRecording tears down.
 */
package com.zenlalin.xeoma;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Message;
import android.util.Log;

class AudioRecordProcessor {

    private static final String LOG_TAG = "Audio record processor";

    private AudioRecord recorder;

    /**
     * Consumer count from native code, refreshed at most once a second. Zero stops capture and any
     * positive value starts it.
     */
    private int micUsers = 0;

    /**
     * True only between a successful createRecorder and the next stopRecording. Every use of
     * recorder and audioBuffer is guarded by it.
     */
    private boolean isInitialized;
    private byte[] audioBuffer;

    private final XeomaMain.MessageHandler mHandler;
    /**
     * Zero means no value was chosen. Before Android M, or with no preferred device,
     * selectPreferredAudioFormat leaves all three at zero, and processAudioBuffer then never
     * creates a recorder.
     */
    private int sampleRate = 0;
    private int channelMask = 0;
    private int audioFormat = 0;
    private int audioSourceType;
    private XeomaMain parent;

    /**
     * Preference lists scanned by selectPreferredAudioFormat. Later matches overwrite earlier
     * ones, so the last entry in each list that the device supports wins.
     */
    private static final int[] sampleRatesInHz = { 44100, 22050, 11025, 8000 };
    private static final short[] channelConfigs = { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO };
    private static final short[] audioFormats = { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT };

    /**
     * Time of the last micUsers refresh. Because it starts at zero, the first pass queries native
     * code at once.
     */
    private long currentTime;

    /**
     * The recorder's internal buffer is this many times the platform minimum, while each read
     * takes half the minimum.
     */
    private static final int BUFFER_ENLARGEMENT = 10;

    AudioRecordProcessor(int audioSourceType, XeomaMain.MessageHandler handler, XeomaMain parent) {
        this.audioSourceType = audioSourceType;
        this.mHandler = handler;
        this.parent = parent;

        // Reads parent, so it must run after parent is assigned.
        selectPreferredAudioFormat();

    }

    void startRecording() {
        if (isInitialized) {
            try {
                recorder.startRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the recorder and drops the buffer, so the next pass that sees microphone users
     * builds a fresh recorder through createRecorder.
     */
    void stopRecording() {
        if (isInitialized) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            isInitialized = false;
            audioBuffer = null;
        }
    }

    /**
     * Runs one capture step: refresh micUsers, create a recorder if needed, start or stop it to
     * match demand, then read and forward one chunk. Example: with micUsers 2, permission granted
     * and no recorder, one pass creates the recorder, finds it not recording, starts it and reads.
     */
    void processAudioBuffer() {
        if (!isInitialized) {
            try {
                // Without a recorder each pass waits a second first, so permission requests and
                // recorder creation are retried at that pace.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Refresh the number of microphone users at most once per second
        if (currentTime < (System.currentTimeMillis() - 1000)) {

            micUsers = nativeGetMicUsers();
            currentTime = System.currentTimeMillis();
        }

        // A recorder is created only when none exists, someone needs the microphone and permission
        // has not been refused for good. While permission is missing, the request message is sent
        // again on every pass.
        if ((!isInitialized) && (micUsers > 0) && (!parent.isAudioRecordPermissionDeniedCompletely())) {

            if (!parent.hasAudioRecordPermission()) {
                // Ask the main activity to request the audio record permission
                Message mess = mHandler.obtainMessage();
                mess.what = XeomaMain.REQUEST_PERMISSION_AUDIO_MS;
                mHandler.sendMessage(mess);
            } else {
                // When any value is zero nothing happens, and later passes repeat the same check
                // with the same values.
                if (sampleRate != 0 && channelMask != 0 && audioFormat != 0) {
                    createRecorder(audioSourceType, sampleRate, channelMask, audioFormat);
                }
            }
        }

        // stopRecording clears isInitialized, so the read below is skipped in this pass.
        if ((micUsers == 0) && (isInitialized) && ( recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)) {
            stopRecording();
        }
        else if ((micUsers > 0) && (isInitialized) && (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)) {
            startRecording();
        }

        if (isInitialized) {
            int bufferSize = readAudioBufferFromHardware();
            if (bufferSize > 0) {
                // Only the first bufferSize bytes of the reused array are new data.
                nativeSendAudioBuffer(audioBuffer, bufferSize);
            }
        }

    }

    /**
     * Returns the number of bytes read, with the two listed AudioRecord error codes turned into
     * zero. Any other negative code is returned as is, and the caller's positive check drops it
     * too.
     */
    private int readAudioBufferFromHardware() {
        int bufferReadResult = recorder.read(audioBuffer, 0, audioBuffer.length);

        if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION ||
                bufferReadResult == AudioRecord.ERROR_BAD_VALUE) // If error, then don't use buffer
            bufferReadResult = 0;

        return bufferReadResult;
    }

    private void createRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
        // Example: a minimum of 4096 bytes gives an internal buffer of 40960 bytes and reads of
        // 2048 bytes.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        if(bufferSize != AudioRecord.ERROR && bufferSize != AudioRecord.ERROR_BAD_VALUE) {
            try {
                recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize * BUFFER_ENLARGEMENT);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    recorder.setPreferredDevice(parent.getPreferredAudioRecordDevice());
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Error creating AudioRecord instance");
                return;
            }
            // The constructor can return without throwing yet leave the recorder uninitialized.
            // Only STATE_INITIALIZED enables capture; any other recorder is released at once.
            isInitialized = (recorder.getState() == AudioRecord.STATE_INITIALIZED);
            if (isInitialized) {
                audioBuffer = new byte[bufferSize >> 1];
            } else {
                recorder.release();
                recorder = null;
            }
        }
    }

    public boolean getIsInitialized(){
        return isInitialized;
    }

    /**
     * Each value starts as the device's first entry and is then replaced by every preference-list
     * entry the device also reports, so the last such entry is kept. Example: rates [48000, 44100,
     * 8000] give 8000, while [48000, 16000] keep 48000. Masks with both mono and stereo give
     * stereo, and encodings with both PCM sizes give 8-bit.
     */
    private void selectPreferredAudioFormat(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo info = parent.getPreferredAudioRecordDevice();
            if(info != null) {
                int[] sampleRates = info.getSampleRates();
                int[] channelMasks = info.getChannelMasks();
                int[] encodings = info.getEncodings();

                if (sampleRates.length > 0) {
                    sampleRate = sampleRates[0];
                    for (int testedSampleRate : sampleRatesInHz) {
                        for (int supportedSampleRate : sampleRates) {
                            if (testedSampleRate == supportedSampleRate) sampleRate = testedSampleRate;
                        }
                    }
                }

                if (channelMasks.length > 0) {
                    channelMask = channelMasks[0];
                    for (short testedChannelMask : channelConfigs) {
                        for (int supportedChannelMask : channelMasks) {
                            if (testedChannelMask == supportedChannelMask) channelMask = testedChannelMask;
                        }
                    }
                }

                if (encodings.length > 0) {
                    audioFormat = encodings[0];
                    for (short testedFormat : audioFormats) {
                        for (int supportedFormat : encodings) {
                            if (testedFormat == supportedFormat) audioFormat = testedFormat;
                        }
                    }
                }

                if (sampleRate != 0 && channelMask != 0 && audioFormat != 0) {
                    // Native code gets a channel count (1 for mono, else 2) and bytes per sample
                    // (1 for 8-bit PCM, else 2), not the Android constants.
                    nativeSendSoundInfoParameters(sampleRate, channelMask == AudioFormat.CHANNEL_IN_MONO ? 1 : 2, audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
                }
            }
        }
    }

    public native void nativeSendAudioBuffer(byte[] sampleBuffer, int bufferSize);

    public native int nativeGetMicUsers();

    public native void nativeSendSoundInfoParameters(int sampleRate, int channelConfig, int audioFormat);
}
