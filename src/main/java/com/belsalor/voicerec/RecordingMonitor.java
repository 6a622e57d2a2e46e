/*
 * Opens a mono 16-bit AudioRecord at the chosen rate and source only to measure loudness. start
 * must succeed before readLevel is called; readLevel reads one buffer and returns its peak, and
 * stop stops and releases the recorder. The static peak helper also serves the WAV recorder.
 */
package com.belsalor.voicerec;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Listens to the microphone while idle, so that its level can be shown before recording.
 */
public class RecordingMonitor {
    VoicerecApp app;
    AudioRecord audioRecord;
    short[] buffer;

    public RecordingMonitor(VoicerecApp app) {
        this.app = app;
    }

    /**
     * False when the microphone cannot be opened, as when another app records.
     */
    public boolean start() {
        boolean res = false;
        try {
            int sampleRate = app.settings.getSampleRateHz();
            // A read takes 50 ms of sound, less than the 100 ms between two reads, so it seldom waits.
            buffer = new short[sampleRate / 20];
            // Sized in bytes: sampleRate / 5 bytes of 16-bit mono is 100 ms, the length of two
            // reads.
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), sampleRate / 5);
            audioRecord = new AudioRecord(app.settings.audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
            res = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * The loudest sample of the sound read now.
     */
    public int readLevel() {
        // A failed read returns a negative count, for which peak loops zero times and returns 0.
        return peak(buffer, audioRecord.read(buffer, 0, buffer.length));
    }

    public void stop() {
        try {
            // Both the Record button and the listener's end stop the monitor.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                return;
            audioRecord.stop();
            audioRecord.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static int peak(short[] samples, int count) {
        int res = 0;
        // Each sample widens to int before Math.abs, so the lowest sample, -32768, gives 32768,
        // the top of the range.
        for (int i = 0; i < count; i++)
            res = Math.max(res, Math.abs(samples[i]));
        return res;
    }
}
