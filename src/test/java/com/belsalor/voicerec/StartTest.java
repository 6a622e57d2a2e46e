/*
 * Launches MainActivity through the package's own launcher intent. Audio and storage permissions
 * are granted first, so the activity starts without asking for them. The test then checks that the
 * activity opens on the first of three tabs, titled Recorder, with the record button visible.
 */
package com.belsalor.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheRecorderTab() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs everything that setup posted to the main looper, so the tab and toolbar state is
        // final before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, activity.tabLayout.getTabCount());
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals("Recorder", activity.toolbar.getTitle());
        assertEquals(View.VISIBLE, activity.recordButton.getVisibility());
    }
}
