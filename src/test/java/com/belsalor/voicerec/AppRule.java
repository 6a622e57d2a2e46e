/*
 * Test rule that builds and drives the app under Robolectric. start() prepares the shadows for
 * storage, media, the microphone and permissions, then launches MainActivity through the launcher
 * intent. idle() is the only clock: it advances the main looper and plays the services the app
 * starts and stops. after() clears the fake media table, pauses the activity and ends a recording
 * left running.
 */
package com.belsalor.voicerec;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Starts the app as the launcher does, with storage mounted, free space on it and the permissions
 * granted, and the microphone giving silence that ends. After the test the activity is paused and
 * a recording left running is ended, so that neither its UI timer nor its recorder reaches the
 * next test.
 */
class AppRule extends ExternalResource {
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    ActivityController<MainActivity> controller;
    /**
     * Live services by class name, so a second start reaches the same instance, as it does on
     * Android.
     */
    HashMap<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
    /**
     * Rises with every delivered start command.
     */
    int startId = 0;
    /**
     * Static because the MediaPlayer shadow's provider, set in prepare, reads it; after() empties
     * it between tests.
     */
    static HashMap<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<DataSource, ShadowMediaPlayer.MediaInfo>();
    MainActivity activity;
    VoicerecApp app;

    @Override
    protected void after() {
        media.clear();
        if (controller != null)
            controller.pause();
        if (app != null && app.recorder != null)
            app.recorder.recording = false;
    }

    static VoicerecApp app() {
        return (VoicerecApp) RuntimeEnvironment.getApplication();
    }

    /** Free blocks of 4096 bytes on external storage. */
    static void freeBlocks(int blocks) {
        // Total 1000000 blocks, with the given number both free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, blocks, blocks);
    }

    /**
     * A recording file of the given size and age in the recordings folder, whose duration the
     * MediaPlayer reads as given.
     */
    File addRecording(String name, int durationMs, int sizeBytes, long ageMillis) throws Exception {
        File file = new File(recordingsDir(), name);
        // Creates any subfolder in the name, such as "Sub" for "Sub/inner.wav".
        file.getParentFile().mkdirs();
        RandomAccessFile data = new RandomAccessFile(file, "rw");
        data.setLength(sizeBytes);
        data.close();
        // An age of 60000 makes the file one minute older than now.
        file.setLastModified(System.currentTimeMillis() - ageMillis);
        // Keyed by path, which must match the data source the app passes to MediaPlayer.
        media.put(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    static void prepare(boolean granted) {
        // Files added in other ways read as 1000 ms long.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> media.containsKey(dataSource) ? media.get(dataSource) : new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 500000 blocks of 4096 bytes, about 2 GB free.
        freeBlocks(500000);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return 0;
            }
        });
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    MainActivity start() {
        return start(true);
    }

    MainActivity start(boolean granted) {
        prepare(granted);
        app = app();
        // Storage is set up only when permission is granted.
        if (granted)
            app.initStorage();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle(600);
        return activity;
    }

    File recordingsDir() {
        return new File(app.settings.recordingsDir);
    }

    /**
     * Lets the given time pass on the main looper, in steps of 50 ms, and runs the services the
     * app starts and stops as Android does: stops first, then starts, then those that stopped
     * themselves are destroyed.
     */
    void idle(long millis) {
        // idle(120) runs steps of 50, 50 and 20 ms, with services played after each one.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - t)));
            runServices();
        }
    }

    void runServices() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            // A stop for a service that is not running is ignored.
            ServiceController<?> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null)
                controller.destroy();
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> controller = services.get(name);
            try {
                // The service is created on its first start only; later starts reuse it.
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, controller);
                }
            } catch (ClassNotFoundException ex) {
                throw new RuntimeException(ex);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // The keys are copied, so services can be removed while looping over them.
        for (String name : new ArrayList<String>(services.keySet()))
            if (shadowOf(services.get(name).get()).isStoppedBySelf())
                services.remove(name).destroy();
    }

    /** A tap, and the button's click animation played to its end. */
    void tap(View view) {
        view.performClick();
        idle(300);
    }
}
