/*
 * Captures 16-bit PCM from the microphone on its own thread and hands each read buffer to a
 * DataListener. The constructor sizes the buffer with AudioRecord.getMinBufferSize and publishes
 * that size through EncoderParams. run() then opens the recorder with the same size, reads in a
 * loop until stopRecording() or an interrupt, and releases the recorder on exit. Set the listener
 * before start() so the first reads reach it.
 */
package com.velreren.qyrecorder.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.velreren.qyrecorder.ConfigLoader;
import com.velreren.qyrecorder.EncoderParams;

/**
 * 录制音频．
 */
public final class AudioRecorderThread extends Thread {
    private AudioRecord audioRecord = null;
    private int sampleRate = 44100;
    /**
     * Written by stopRecording() from another thread and polled by the loop in run(); volatile so
     * the loop sees the change without locking. Any nonzero value ends the loop.
     */
    private volatile int stopFlag = 0;
    private int bufferSize = 1000;      // AudioRecord buffer size
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;

    /* 回调 */
    private AudioCallbacks.DataListener listener;

    public AudioRecorderThread() {
        // Mono, 16-bit, 44100 Hz; run() opens AudioRecord with these same values, so the buffer
        // size fits the recorder.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        Log.w("streamerAudio", "AudioRecord.getMinBufferSize()==" + bufferSize);
        if (AudioRecord.ERROR_BAD_VALUE == bufferSize) {
            Log.e("streamerAudio", "AudioRecord.getMinBufferSize parameters are not supported by the hardware.");
            return;
        } else {
            // Only a valid minimum size is published; on ERROR_BAD_VALUE, EncoderParams is left
            // untouched.
            EncoderParams.setBufferSize(bufferSize);
        }
    }

    public final void stopRecording() {
        stopFlag = 1;
    }

    public final void setListener(AudioCallbacks.DataListener listener) {
        this.listener = listener;
    }


    @Override
    public final void run() {
        // Thread priority applies to the calling thread, so it has to be set inside run() and not
        // in the constructor.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO); //提前设置好优先级

        // sampleRate is fixed at 44100 in this class, so this guard passes; it accepts only the
        // four listed rates.
        if (sampleRate != 8000 && sampleRate != 16000 && sampleRate != 22050 && sampleRate != 44100) {
            Log.e("streamerAudio", "mSampleRate not surport");
            return;
        }
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                                          AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord == null) {
                Log.e("streamerAudio", "new AudioRecord failed.");
                // Error 114 with subcode 1 marks a null recorder, and subcode 2 marks an exception
                // during construction or start.
                ConfigLoader.getInstance().notifyError(114, 1, "create AudioRecord failed");
                return;
            }
            audioRecord.startRecording();
        } catch (IllegalStateException | IllegalArgumentException ex) {
            Log.e("streamerAudio", "startRecording failed. " + ex.toString());
            ConfigLoader.getInstance().notifyError(114, 2, "create AudioRecord exception");
            return;
        }
        int readSize = 0;
        byte[] audioData = new byte[bufferSize];
        try {
            while (!Thread.currentThread().isInterrupted() && stopFlag == 0) {
                // Blocks until up to bufferSize bytes arrive. The same array is refilled on each
                // pass, so a listener must copy any data it keeps after onData returns.
                readSize = audioRecord.read(audioData, 0, bufferSize);
                if (readSize > 0) {
                    if (listener != null) {
                        listener.onData(audioData, readSize);
                    }
                    if (readSize != bufferSize) {
                        Log.e("streamerAudio", "mAudioRecord.read()==" + readSize);
                    }
                } else {
                    //AudioRecord.ERROR_INVALID_OPERATION
                    //AudioRecord.ERROR_BAD_VALUE
                    //AudioRecord.ERROR_DEAD_OBJECT
                    if (listener != null) {
                        // Zero and negative AudioRecord error codes reach the listener as the
                        // size, so listeners must treat size <= 0 as no data.
                        listener.onData(audioData, readSize);
                    }
                    Log.w("streamerAudio", "mAudioRecord.read()==" + readSize);
                }
            }
        } catch (Exception ex) {
            Log.w("streamerAudio", "mAudioRecord.read() error:" + ex.getMessage());
        }
        // Reached after the loop ends, whether normally or through a caught exception, so the
        // recorder is released in both cases.
        audioRecord.release();
        audioRecord = null;
    }

}
