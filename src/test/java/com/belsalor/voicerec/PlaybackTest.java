/*
 * Checks the Player tab end to end: the recordings list and its totals, playback from a row, pause
 * and resume, next and previous with wrap-around, seeking, end of file, the playback notification
 * and the return to monitoring. Each test calls open first. It adds three recordings, makes every
 * MediaPlayer shadow behave like a device on misuse and shows tab 1. Positions are read from
 * rule.app.playbackPosition. The looper time idled bounds them from below, and sinceTap from
 * above, because the clock also moves during UI work.
 */
package com.belsalor.voicerec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public AppRule rule = new AppRule();
    MainActivity a;
    File[] f = new File[3];
    /**
     * Position captured by play just before the UI task runs, so expected view text comes from the
     * same value the views were given.
     */
    int shown;
    /**
     * Looper uptime when the last tap began; sinceTap measures from it to bound positions from
     * above.
     */
    long tapped;
    /**
     * Every MediaPlayer shadow created in the test, kept so the unreadable-file test can check
     * that all of them reached END.
     */
    Vector<ShadowMediaPlayer> players = new Vector<ShadowMediaPlayer>();

    // The user opens the app with three recordings in the folder and goes to the Player tab.
    void open() throws Exception {
        rule.app = AppRule.app();
        f[0] = rule.addRecording("c.3gp", 1000, 512, 1000000);
        f[1] = rule.addRecording("b.wav", 10000, 1536, 2000000);
        f[2] = rule.addRecording("a.m4a", 65000, 2048, 3000000);
        // A released player throws as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        a = rule.start();
        a.viewPager.setCurrentItem(1);
        rule.idle(1100);
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // UI work moves Robolectric's clock too, so a position is bounded by the clock since the tap.
    void tap(View v) {
        tapped = SystemClock.uptimeMillis();
        rule.tap(v);
    }

    int sinceTap() {
        return (int) (SystemClock.uptimeMillis() - tapped);
    }

    void tapRow(int i) {
        tapped = SystemClock.uptimeMillis();
        // Clicks the row directly rather than through a touch, then gives the click 300 ms of
        // looper time.
        a.recordingsList.performItemClick(a.recordingsList.getChildAt(i), i, i);
        rule.idle(300);
    }

    // Runs the UI timer's task on the main thread, so the views show the position as it is now:
    // the timer itself runs on real time and can come after the next position tick.
    void play(long ms) {
        rule.idle(ms);
        shown = rule.app.playbackPosition;
        a.uiTimerTask.run();
    }

    void drag(SeekBar s, float x) {
        // Maps the fraction onto the track between the paddings. For example, 0.5 on a 200 px bar
        // with 10 px padding each side lands at 10 + 0.5 × 180 = 100 px.
        x = s.getPaddingLeft() + x * (s.getWidth() - s.getPaddingLeft() - s.getPaddingRight());
        // A down and an up at the same point make a tap on the track, which moves the thumb there.
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
    }

    void assertAt(int state, File file, int from, int to) {
        assertEquals(state, rule.app.recordingState);
        assertEquals(file.getPath(), rule.app.currentFilePath);
        // The position goes in the failure message, so a failure shows which bound was missed.
        assertTrue("" + rule.app.playbackPosition, rule.app.playbackPosition >= from && rule.app.playbackPosition <= to);
    }

    Notification playing() {
        // The playback tests read the playing notification under id 2; null means none is posted.
        return shadowOf((NotificationManager) rule.app.getSystemService("notification")).getNotification(2);
    }

    @Test
    public void listShowsRowsAndTotals() throws Exception {
        open();
        View row = a.recordingsList.getChildAt(1);
        assertEquals("b", text(row, R.id.tvItemFilename));
        assertEquals("wav", text(row, R.id.tvItemExt));
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(f[1].lastModified())), text(row, R.id.tvItemDate));
        assertEquals("0:10", text(row, R.id.tvItemDuration));
        assertEquals("1.50 kB", text(row, R.id.tvItemSize));
        // Totals trace: 1000 + 10000 + 65000 ms = 76 s = 1:16, and 512 + 1536 + 2048 = 4096 B =
        // 4.00 kB.
        assertEquals("3 recordings, 1:16 (4.00 kB)", a.playerStatusText.getText().toString());
        // A row recycled for b before c's duration came shows b's.
        rule.app.recordings.get(0).durationMs = -1;
        row = a.recordingsAdapter.getView(0, null, a.recordingsList);
        a.recordingsAdapter.getView(1, row, a.recordingsList);
        // Waits up to a second of real time for the background read to fill c's duration. Then 50
        // ms more and a looper idle let any update it posted reach the row.
        for (int i = 0; i < 100 && rule.app.recordings.get(0).durationMs < 0; i++)
            Thread.sleep(10);
        Thread.sleep(50);
        rule.idle(100);
        assertEquals("0:10", text(row, R.id.tvItemDuration));
    }

    // The newest of many files cannot be read: the others' durations are still read into the
    // totals, and no player is left open.
    @Test
    public void unreadableRecordingLeavesTheOthersAndNoPlayerOpen() throws Exception {
        rule.app = AppRule.app();
        for (int i = 0; i < 12; i++)
            rule.addRecording("d" + i + ".wav", 5000, 1024, 4000000);
        ShadowMediaPlayer.addException(DataSource.toDataSource(rule.addRecording("e.wav", 0, 1024, 0).getPath()), new IOException());
        open();
        // Trace: 12 × 5000 + 76000 ms = 136 s = 2:16, and 13 × 1024 + 4096 = 17408 B = 17.0 kB. e
        // counts as a recording but adds no duration.
        String total = "16 recordings, 2:16 (17.0 kB)";
        // Durations arrive from background reads, so this polls for up to about 2 s, alternating
        // real sleep with looper time.
        for (int i = 0; i < 100 && !total.equals(a.playerStatusText.getText().toString()); i++) {
            Thread.sleep(20);
            rule.idle(20);
        }
        assertEquals(total, a.playerStatusText.getText().toString());
        // Every player the reads created, including the one that failed on e, must have reached
        // END.
        for (ShadowMediaPlayer player : players)
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void tappedRowPlaysAndSeekBarFollows() throws Exception {
        open();
        tapRow(1);
        play(2000);
        // The lower bound leaves 150 ms of slack under the 2000 ms idled; state 3 is what these
        // tests expect while playing.
        assertAt(3, f[1], 1850, sinceTap());
        // For b's 10000 ms, shown / 100 is the position in hundredths of the length, so 2000 ms
        // gives 20.
        assertEquals(shown / 100, a.progressSeekBar.getProgress());
        // The hand-built texts assume single-digit seconds, which holds for a 10 s file: 2000 ms
        // gives 0:02 and -0:08.
        assertEquals("0:0" + shown / 1000, a.positionText.getText().toString());
        assertEquals("-0:0" + (10000 - shown) / 1000, a.remainingText.getText().toString());
        assertEquals(View.VISIBLE, a.pausePlayButton.getVisibility());
    }

    @Test
    public void pauseKeepsPositionAndPlayResumes() throws Exception {
        open();
        tapRow(1);
        tap(a.pausePlayButton);
        int paused = rule.app.playbackPosition;
        play(1000);
        // While paused the state is 0, and the position must not move at all during the second
        // played.
        assertAt(0, f[1], paused, paused);
        assertEquals(View.VISIBLE, a.playButton.getVisibility());
        tap(a.playButton);
        play(1000);
        assertAt(3, f[1], paused + 1000, paused + sinceTap());
        // Pause and Play at once, before the service stopped: it plays on.
        paused = rule.app.playbackPosition;
        // performClick skips the idle inside rule.tap, so Play arrives before the pause has taken
        // effect.
        a.pausePlayButton.performClick();
        tap(a.playButton);
        play(1000);
        // Only the file's length bounds the top here.
        assertAt(3, f[1], paused + 1000, 10000);
    }

    @Test
    public void nextAndPreviousMoveAndWrap() throws Exception {
        open();
        // Each frame of a list scroll moves Robolectric's clock, so a tap that scrolls can take over
        // a second: c lasts 5 s here to still play when the second Next comes.
        rule.addRecording("c.3gp", 5000, 512, 1000000);
        tapRow(0);
        // From the first row, Previous wraps to the last file; Next from the last wraps back to
        // the first.
        tap(a.prevButton);
        assertAt(3, f[2], 0, sinceTap());
        tap(a.nextButton);
        assertAt(3, f[0], 0, sinceTap());
        tap(a.nextButton);
        rule.idle(3000);
        assertAt(3, f[1], 2850, sinceTap());
        // About 3 s into b, Previous restarts b from 0 instead of going back to c.
        tap(a.prevButton);
        assertAt(3, f[1], 0, sinceTap());
    }

    @Test
    public void seekBarMovesPlaybackPlayingOrPaused() throws Exception {
        open();
        tapRow(1);
        // Half of b's 10000 ms is 5000 and 0.2 is 2000. A drag while paused sets the position that
        // Play then resumes from.
        drag(a.progressSeekBar, 0.5f);
        rule.idle(300);
        assertAt(3, f[1], 5000, 5000 + sinceTap());
        tap(a.pausePlayButton);
        drag(a.progressSeekBar, 0.2f);
        tap(a.playButton);
        assertAt(3, f[1], 2000, 2000 + sinceTap());
    }

    @Test
    public void endOfFileReturnsToIdleAndPlayStartsOver() throws Exception {
        open();
        tapRow(0);
        play(1000);
        // c is 1000 ms long, so one played second reaches its end: state 0, position held at 1000
        // and the bar full at 100.
        assertAt(0, f[0], 1000, 1000);
        assertEquals(View.VISIBLE, a.playButton.getVisibility());
        assertEquals(100, a.progressSeekBar.getProgress());
        assertNull(playing());
        tap(a.playButton);
        // Play after the end starts c again from 0.
        assertAt(3, f[0], 0, sinceTap());
    }

    @Test
    public void recorderTabMonitorsAgainAfterPlaybackEnds() throws Exception {
        open();
        tapRow(0);
        play(1000);
        a.viewPager.setCurrentItem(0);
        rule.idle(300);
        // With playback ended, showing the Recorder tab puts the state back to 1 and the
        // monitoring service runs again.
        assertEquals(1, rule.app.recordingState);
        assertTrue(rule.services.containsKey(ListenerService.class.getName()));
    }

    @Test
    public void notificationStopStopsPlayback() throws Exception {
        open();
        tapRow(1);
        // The playback notification is checked only after the activity is paused and stopped and
        // 1.1 s has passed.
        rule.controller.pause().stop();
        rule.idle(1100);
        Notification n = playing();
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("b.wav 0:0"));
        // Restarts the activity with the intent saved in the notification's first action, as
        // tapping that action would deliver.
        rule.controller.restart().newIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).resume();
        rule.idle(600);
        int stopped = rule.app.playbackPosition;
        rule.idle(1000);
        // Once stopped, the position holds across a further second and no playing notification
        // remains.
        assertAt(0, f[1], stopped, stopped);
        assertNull(playing());
    }
}
