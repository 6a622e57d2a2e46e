/*
 * Keeps the idle microphone monitor running as a started service. onStartCommand opens the monitor
 * once, and a tick every 100 ms passes its level to the app. Once recordingState leaves 1, the
 * tick stops the service and onDestroy closes the monitor.
 */
package com.belsalor.voicerec;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Feeds the microphone level to the waveform while the app is monitoring (state 1), and stops
 * once it is not.
 */
public class ListenerService extends Service {
    VoicerecApp app;
    Handler handler = new Handler();
    /**
     * True only after this service opened the monitor, so onDestroy never stops a monitor it did
     * not start.
     */
    boolean monitoring = false;

    Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (app.recordingState != 1) {
                stopSelf();
                return;
            }
            try {
                // A failed read is logged and the tick is still posted again, so one bad read does
                // not end monitoring.
                app.addAmplitudeSample(app.monitor.readLevel());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            handler.postDelayed(this, 100);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        app = (VoicerecApp) getApplication();
        // A second start while monitoring keeps the microphone already open.
        if (!monitoring && app.recordingState == 1) {
            app.startMonitoring();
            monitoring = true;
            handler.post(tick);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(tick);
        if (monitoring)
            app.stopMonitoring();
    }
}
