/*
 * Ties one AudioPlayer to the life of this service. onStartCommand has the app open the current
 * file into app.player, keeps its own reference to that player and starts it. A tick every 150 ms
 * then copies the position into app.playbackPosition and watches for the file's end or a change of
 * state. onDestroy releases that player and clears app.player.
 */
package com.belsalor.voicerec;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Plays the current file while the app is in state 3: the position follows the player, the
 * notification is refreshed, and at the end of the file the app returns to idle.
 */
public class PlayerService extends Service {
    VoicerecApp app;
    AudioPlayer player;
    Handler handler = new Handler();
    /**
     * Counts ticks so that the notification is refreshed on every 7th, about once a second (7 *
     * 150 ms = 1050 ms).
     */
    int ticks = 0;

    Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (app.recordingState != 3) {
                stopSelf();
                return;
            }
            if (app.player.completed) {
                // The position stays at the end, so the next Play starts over.
                app.recordingState = 0;
                app.playbackPosition = app.currentDuration;
                stopSelf();
                return;
            }
            app.playbackPosition = app.player.getPosition();
            if (++ticks % 7 == 0)
                app.updateNotifications();
            handler.postDelayed(this, 150);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        app = (VoicerecApp) getApplication();
        // A second start while this file plays changes nothing; one right after a pause, before
        // the tick stopped the service, plays on, so that the next Pause pauses it.
        if (player != null) {
            if (!player.mediaPlayer.isPlaying())
                app.playOrPause();
            return START_NOT_STICKY;
        }
        // Cleared first, so a null after startPlayback means this open failed, not that an old
        // player was left behind.
        app.player = null;
        app.startPlayback();
        player = app.player;
        // A file that cannot be opened is not played.
        if (player == null) {
            app.recordingState = 0;
            stopSelf();
            return START_NOT_STICKY;
        }
        app.playOrPause();
        app.updateNotifications();
        handler.post(tick);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(tick);
        app.updateNotifications();
        // Only the player this service obtained is released; when the open failed it is null and
        // nothing is released.
        if (player != null)
            player.release();
        // The seek bar seeks app.player, which must not be a released one.
        app.player = null;
        // Left idle: the Recorder tab starts monitoring again.
        if (app.recordingState == 0)
            app.resumeMonitoring = true;
    }
}
