/*
 * Runs one recording session. onStartCommand takes a partial wake lock so that recording goes on
 * with the screen off, has the app start the recorder and, with stop-on-call, listens for calls. A
 * tick every 100 ms then samples the level and handles each way a recording can end. The service
 * stops itself only once the recorder has stopped and no call it reacted to is still going on.
 * onDestroy then removes the tick, the call listener and the wake lock.
 */
package com.belsalor.voicerec;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Runs a recording: starts it, feeds its level to the app every 100 ms, refreshes the notification
 * every second, and stops once the app leaves recording (states 2 and 4). With stop-on-call, a
 * call pauses the recording where the format can pause, else stops it.
 */
public class RecorderService extends Service {
    VoicerecApp app;
    Handler handler = new Handler();
    /**
     * Set only after the state check in onStartCommand passes, so a non-null value marks a session
     * this service has already set up.
     */
    PowerManager.WakeLock wakeLock;
    TelephonyManager telephonyManager;
    /**
     * Counts 100 ms ticks so that statistics and the notification are refreshed on every 10th,
     * once a second.
     */
    int ticks = 0;

    Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (app.recordingState == 2 || app.recordingState == 4) {
                // In state 4 the WAV recorder still reports a live level, because its read loop
                // measures each buffer before dropping paused audio.
                app.addAmplitudeSample(app.recorder.getLevel());
                if (++ticks % 10 == 0) {
                    // Free space is read here too, for the low-space stop while no screen reads it.
                    app.updateStatistics();
                    app.updateNotifications();
                }
            } else if (app.recorder.isRecording()) {
                // Low space leaves state 2 with the recorder running, and no screen may stop it.
                app.stopRecording();
            } else if (!app.phoneCallActive) {
                // A call that stopped the recording is still followed to its end.
                stopSelf();
                return;
            }
            handler.postDelayed(this, 100);
        }
    };

    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                app.phoneCallActive = false;
            } else if (app.recordingState == 2) {
                app.phoneCallActive = true;
                if (app.settings.pauseEnabled == 1) {
                    app.recordingState = 4;
                    app.pauseStartTime = System.currentTimeMillis();
                    app.pausedRecordingTime = app.getRecordingTime();
                } else {
                    app.recordingState = 0;
                    // The state is set to 0 before stopping, so later ticks find the recorder
                    // stopped and stop the service once phoneCallActive is cleared.
                    app.stopRecording();
                }
            }
            app.updateNotifications();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        app = (VoicerecApp) getApplication();
        // A second start while this recording runs changes nothing; one after a call stopped it
        // starts a new recording, with the wake lock, the call listener and the tick already set up.
        if (wakeLock != null) {
            if (app.recordingState == 2 && !app.recorder.isRecording()) {
                app.startRecording();
                app.recordingStartTime = System.currentTimeMillis();
            }
            return START_NOT_STICKY;
        }
        if (app.recordingState != 2) {
            stopSelf();
            return START_NOT_STICKY;
        }

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceRecorderServiceWakeLock_RECORDER");
        // Acquired without a timeout, so it is held until onDestroy releases it.
        wakeLock.acquire();

        app.startRecording();
        app.recordingStartTime = System.currentTimeMillis();

        // The voice call source records the call itself, so a call does not interrupt it.
        if (app.settings.stopOnCall && app.settings.audioSource != MediaRecorder.AudioSource.VOICE_CALL) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        handler.post(tick);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(tick);
        if (telephonyManager != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        // Left idle: the Recorder tab starts monitoring again.
        if (app.recordingState == 0)
            app.resumeMonitoring = true;
    }
}
