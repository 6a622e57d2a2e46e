package com.belsalor.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    AppRule rule = new AppRule();

    @Test
    public void recordThenStopWritesAWav() throws Exception {
        rule.start();
        rule.app.settings.recordingFormat = 1;
        rule.app.settings.save();
        rule.tap(rule.activity.recordButton);
        rule.idle(1000);
        assertEquals(2, rule.app.recordingState);
        Thread.sleep(1000); // Record and Stop take one tap a second.
        rule.tap(rule.activity.stopButton);
        rule.idle(1000);
        File[] files = rule.recordingsDir().listFiles();
        assertEquals(1, files.length);
        assertEquals(1, rule.app.recordings.size());
        assertEquals(1, rule.activity.viewPager.getCurrentItem());
    }
}
