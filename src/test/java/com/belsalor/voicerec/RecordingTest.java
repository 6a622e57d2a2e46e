/*
 * Records through the app's AudioRecord and MediaRecorder paths from a fed microphone, then checks
 * the files, states and notifications that result. start saves the format, then installs Mic as
 * the AudioRecord source. record taps Record, feeds samples and waits until all are read; stop
 * taps Stop. pass interleaves real sleeps with looper idles, because some of the app's timing runs
 * on real time and some on the looper. wav reads the single recording as little-endian bytes for
 * header and sample checks.
 */
package com.belsalor.voicerec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.MediaRecorder;
import android.telephony.TelephonyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule
    public AppRule rule = new AppRule();
    Mic mic = new Mic();

    /** A microphone that gives what the test feeds it, then silence that ends. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * The sample value to repeat, and how many samples remain to hand out.
         */
        int value, left;
        /**
         * Starts true, so a Mic that was never fed counts as drained.
         */
        boolean drained = true;

        synchronized void feed(int v, int count) {
            value = v;
            left = count;
            // A zero count means there is nothing to wait for.
            drained = count == 0;
        }

        @Override
        public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // Hands out at most what is left; once left is 0, every read returns no samples.
            int n = Math.min(size, left);
            Arrays.fill(data, offset, offset + n, (short) value);
            left -= n;
            // A read that got nothing shows the reader has used everything fed and asked again.
            // drained stays true until the next feed.
            drained |= n == 0;
            return n;
        }

        // Read to the end, and the last block handled: the reader came back for more.
        void await() throws Exception {
            // Gives up after about 3 s of real time rather than failing, leaving the test's
            // assertions to catch a short file.
            for (int i = 0; i < 300 && !drained; i++)
                Thread.sleep(10);
        }
    }

    // A recording left running would read the next test's microphone.
    // Real time for the UI timer and canClick, looper time for the rest.
    void pass(int ms) throws Exception {
        // Works in 100 ms steps, so ms is rounded up to a multiple of 100: 1500 gives 15 steps and
        // 200 gives 2.
        for (int t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            rule.idle(100);
        }
    }

    void start(int format) {
        rule.start();
        rule.app.settings.recordingFormat = format;
        // The format is saved before the mic is set, so the recording started later uses the
        // chosen format.
        rule.app.settings.save();
        ShadowAudioRecord.setSource(mic);
    }

    void record(int value, int count) throws Exception {
        rule.tap(rule.activity.recordButton);
        // Samples are fed only after Record is tapped. They get a second of time and are then
        // waited on until all are read.
        mic.feed(value, count);
        pass(1000);
        mic.await();
    }

    void stop() throws Exception {
        rule.tap(rule.activity.stopButton);
        pass(1000);
    }

    ByteBuffer wav() throws Exception {
        File[] files = rule.recordingsDir().listFiles();
        assertEquals(1, files.length);
        assertEquals(files[0].getPath(), rule.app.currentFilePath);
        return ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void recordThenStopWritesAWav() throws Exception {
        start(1);
        record(1000, 4000);
        assertEquals(2, rule.app.recordingState);
        stop();
        ByteBuffer wav = wav();
        // Trace: 4000 mono 16-bit samples are 8000 data bytes after a 44-byte header, and the RIFF
        // size at offset 4 is 36 + 8000.
        assertEquals(44 + 8000, wav.limit());
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        assertEquals(36 + 8000, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        // Per the WAV layout, offsets 22 to 34 hold 1 channel, 16000 Hz, 32000 bytes per second
        // (16000 × 2) and 16 bits; offset 40 is the data size.
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        assertEquals(32000, wav.getInt(28));
        assertEquals(16, wav.getShort(34));
        assertEquals(8000, wav.getInt(40));
        // The first sample sits at 44 and the last at 44 + 7998; both hold the fed value.
        assertEquals(1000, wav.getShort(44));
        assertEquals(1000, wav.getShort(44 + 7998));
        // The first recording is named Rec001, and after stop the view is on the Player tab.
        assertEquals("Rec001.wav", rule.app.recordings.get(0).fileName);
        assertEquals(1, rule.activity.viewPager.getCurrentItem());
    }

    @Test
    public void pauseDropsWhatIsHeardAndResumeGoesOn() throws Exception {
        start(1);
        record(1000, 2000);
        rule.tap(rule.activity.pauseResumeButton);
        // Samples fed while paused (state 4) are read but must not reach the file.
        assertEquals(4, rule.app.recordingState);
        mic.feed(2000, 2000);
        mic.await();
        rule.tap(rule.activity.pauseResumeButton);
        assertEquals(2, rule.app.recordingState);
        mic.feed(3000, 1000);
        mic.await();
        stop();
        ByteBuffer wav = wav();
        // Trace: 2000 samples before the pause and 1000 after give 6000 bytes. The sample at 3998
        // is the last one before the pause, and the one at 4000 is the first after resuming.
        assertEquals(6000, wav.getInt(40));
        assertEquals(1000, wav.getShort(44 + 3998));
        assertEquals(3000, wav.getShort(44 + 4000));
        assertEquals(44 + 6000, wav.limit());
    }

    @Test
    public void format2SetsUpMediaRecorder() throws Exception {
        rule.start();
        Settings2 s = rule.app.settings;
        s.recordingFormat = 2;
        // The test expects sample-rate index 3, bitrate index 2 and stereo to reach the recorder
        // as 22050 Hz, 64000 bps and 2 channels.
        s.sampleRate = 3;
        s.encoderBitrate = 2;
        s.recordStereo = true;
        s.audioSource = MediaRecorder.AudioSource.CAMCORDER;
        s.save();
        // record(0, 0) only taps Record and waits; this path needs no fed samples.
        record(0, 0);
        ShadowMediaRecorder recorder = shadowOf(rule.app.recorder.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertEquals(22050, recorder.getAudioSamplingRate());
        assertEquals(64000, recorder.getAudioEncodingBitRate());
        assertEquals(2, recorder.getAudioChannels());
        assertEquals(new File(rule.recordingsDir(), "Rec001.m4a").getPath(), recorder.getOutputPath());
        stop();
        // Stop must leave the MediaRecorder released, not just stopped.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    Notification.Action[] actions() throws Exception {
        // The notification is checked after the activity is paused and 1.1 s of time has passed.
        rule.controller.pause();
        pass(1100);
        Notification n = shadowOf((NotificationManager) rule.app.getSystemService("notification")).getNotification(1);
        assertEquals(2, n.actions.length);
        return n.actions;
    }

    void send(Notification.Action action) throws Exception {
        action.actionIntent.send();
        // Firing the action starts the activity; delivering that intent and resuming hands it over
        // as a real launch would.
        rule.controller.newIntent(shadowOf(rule.app).getNextStartedActivity()).resume();
        pass(1000);
    }

    @Test
    public void notificationStopsAndPauses() throws Exception {
        start(1);
        record(1000, 1000);
        Notification.Action[] actions = actions();
        assertEquals(rule.app.getString(R.string.stop), actions[0].title);
        assertEquals(rule.app.getString(R.string.pause), actions[1].title);
        send(actions[1]);
        assertEquals(4, rule.app.recordingState);
        actions = actions();
        assertEquals(rule.app.getString(R.string.resume), actions[1].title);
        send(actions[0]);
        // Stop from the notification ends recording and returns to monitoring (state 1). Only the
        // 1000 samples fed before the pause, 2000 bytes, are in the file.
        assertEquals(1, rule.app.recordingState);
        assertEquals(44 + 2000, wav().limit());
    }

    @Test
    public void lowSpaceRefusesRecordAndStopsRecording() throws Exception {
        start(1);
        // With too few free blocks, Record is refused: the state stays 1, the toast gives the
        // space needed and no file is made.
        AppRule.freeBlocks(100);
        rule.tap(rule.activity.recordButton);
        assertEquals(1, rule.app.recordingState);
        String error = rule.app.getString(R.string.not_enough_memory) + " (400 kB)";
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals(0, rule.recordingsDir().listFiles().length);
        // With enough space recording starts. Dropping to 100 blocks mid-recording stops it with
        // the same toast and keeps what was written.
        AppRule.freeBlocks(500000);
        pass(1000);
        record(1000, 1000);
        ShadowToast.reset();
        AppRule.freeBlocks(100);
        pass(1000);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals(1, rule.app.recordingState);
        assertEquals(44 + 2000, wav().limit());
    }

    @Test
    public void lowSpaceStopsRecordingInTheBackground() throws Exception {
        start(1);
        record(1000, 1000);
        // The activity is paused and stopped before space runs out, so the recording must be
        // stopped without the activity in front.
        rule.controller.pause().stop();
        AppRule.freeBlocks(100);
        pass(1500);
        assertFalse(rule.app.recorder.isRecording());
        // Nothing is left in the notification manager, and the RIFF size 36 + 2000 shows the
        // header was finished for the 1000 samples.
        assertEquals(0, shadowOf((NotificationManager) rule.app.getSystemService("notification")).size());
        assertEquals(36 + 2000, wav().getInt(4));
    }

    // With stop-on-call, a call comes in during a recording in the given format.
    TelephonyManager ringDuringRecording(int format) throws Exception {
        start(format);
        rule.app.settings.stopOnCall = true;
        shadowOf(rule.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Recording starts with no samples fed; only the call state matters here.
        record(0, 0);
        TelephonyManager phone = rule.app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // 200 ms of real and looper time lets the call-state change reach the app.
        pass(200);
        return phone;
    }

    @Test
    public void callPausesRecording() throws Exception {
        TelephonyManager phone = ringDuringRecording(1);
        // For WAV, a ringing call pauses the recording (state 4) and sets phoneCallActive; an idle
        // call state clears it.
        assertEquals(4, rule.app.recordingState);
        assertTrue(rule.app.phoneCallActive);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        pass(200);
        assertFalse(rule.app.phoneCallActive);
    }

    @Test
    public void recordWorksDuringACallThatStopped3gpRecording() throws Exception {
        ringDuringRecording(3);
        AudioRecorder stopped = rule.app.recorder;
        // For format 3, the call stops the recording outright, leaving state 0.
        assertEquals(0, rule.app.recordingState);
        assertFalse(stopped.isRecording());
        record(0, 0);
        // Recording again during the call builds a new recorder rather than reusing the stopped
        // one.
        assertNotSame(stopped, rule.app.recorder);
        assertTrue(rule.app.recorder.isRecording());
    }

    @Test
    public void monitorFeedsTheWaveformWhileIdle() throws Exception {
        start(1);
        // Samples fed while idle go to monitoring. About a second of them must yield at least five
        // history entries, and a constant 1000 gives 60 for both the first entry and the current
        // amplitude.
        mic.feed(1000, 100000);
        pass(1000);
        assertEquals(1, rule.app.recordingState);
        assertTrue(rule.app.amplitudeHistory.size() >= 5);
        assertEquals(60, (int) rule.app.amplitudeHistory.get(0));
        assertEquals(60, rule.app.currentAmplitude);
    }
}
