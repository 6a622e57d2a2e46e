/*
 * Drives MainActivity through start-up and top-level behaviour under Robolectric, with AppRule
 * starting the activity, adding recordings and moving the looper clock. The permission tests call
 * rule.start(false) first, which leaves a permission request pending. answerPermissions then
 * answers that request by hand. The other tests start with permissions in place. They check
 * storage setup, the remove-ads purchase path, language switching by restart, the back-key rating
 * prompt and size formatting.
 */
package com.belsalor.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.support.v7.preference.ListPreference;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Rule
    public AppRule rule = new AppRule();

    /**
     * Answers every permission in the last request with the same result, as a user would in the
     * system dialog. It returns that request so callers can check its code and list.
     */
    ShadowActivity.PermissionsRequest answerPermissions(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(rule.activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        // Granting in the shadow app first means any permission check made inside the callback
        // agrees with the result passed to it; on denial nothing is granted.
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(rule.app).grantPermissions(request.requestedPermissions);
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request;
    }

    @Test
    public void grantingThePermissionsSetsUpStorageAndRestarts() {
        rule.start(false);
        ShadowActivity.PermissionsRequest request = answerPermissions(PackageManager.PERMISSION_GRANTED);
        // The test expects request code 10 with three permissions. The restart shows as a
        // finishing activity plus a MainActivity intent as the next started one.
        assertEquals(10, request.requestCode);
        assertEquals(3, request.requestedPermissions.length);
        assertTrue(rule.recordingsDir().isDirectory());
        assertTrue(rule.activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(rule.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startWithThePermissionsMakesTheRecordingsFolder() {
        AppRule.prepare(true);
        VoicerecApp app = AppRule.app();
        // The folder must not exist before onCreate, so the assertion after it proves onCreate
        // made it.
        assertFalse(new File(app.settings.recordingsDir).exists());
        app.onCreate();
        assertTrue(new File(app.settings.recordingsDir).isDirectory());
    }

    @Test
    public void denyingThePermissionsShowsWhy() {
        rule.start(false);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals(rule.app.getString(R.string.perms_main_rejected_msg), ShadowToast.getTextOfLatestToast());
        // On denial the activity stays open and only explains itself with a toast.
        assertFalse(rule.activity.isFinishing());
    }

    @Test
    public void removeAdsThatIsNotPaidLeavesTheAds() throws Exception {
        rule.start();
        rule.addRecording("a.wav", 1000, 100, 0);
        rule.activity.viewPager.setCurrentItem(1);
        // The Player tab is shown and given 1.5 s of looper time before the menu action, so the
        // activity has settled when the purchase is tried.
        rule.idle(1500);
        rule.activity.toolbar.getMenu().performIdentifierAction(R.id.action_remove_ads, 0);
        rule.idle(100);
        assertEquals(rule.app.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        // With no completed purchase the status stays 0, and both the ad and the menu item remain
        // visible.
        assertEquals(0, rule.app.settings.removeAdsStatus);
        assertEquals(View.VISIBLE, rule.activity.adView.getVisibility());
        assertTrue(rule.activity.toolbar.getMenu().findItem(R.id.action_remove_ads).isVisible());
    }

    @Test
    @Config(qualifiers = "de")
    public void englishAppliesToTheRestartedActivity() {
        rule.start();
        rule.activity.viewPager.setCurrentItem(2);
        rule.idle(600);
        ListPreference language = (ListPreference) rule.activity.settingsFragment.findPreference("Language");
        // The listener must accept value "1". The test expects that to finish the activity, and
        // the intent it starts to build an English activity although the device qualifier is
        // German.
        assertTrue(language.callChangeListener("1"));
        assertTrue(rule.activity.isFinishing());
        MainActivity restarted = org.robolectric.Robolectric.buildActivity(MainActivity.class, shadowOf(rule.activity).getNextStartedActivity()).setup().get();
        assertEquals("en", restarted.getResources().getConfiguration().locale.getLanguage());
        assertEquals("en", rule.app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void backClosesOrShowsTheRatingPromptWhenDue() {
        rule.start();
        // Forcing the condition takes usage out of the picture, so only the tab switch and the
        // back key decide whether the prompt shows.
        rule.app.settings.ratingConditionMet = true;
        // A prompt is due only on a switch from Settings, or from Player to Recorder.
        rule.activity.viewPager.setCurrentItem(1);
        rule.idle(600);
        // Moving to the Player tab alone shows no dialog; the prompt waits for the back key.
        assertNull(ShadowDialog.getLatestDialog());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        rule.activity.dispatchKeyEvent(back);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(rule.activity.isFinishing());
        // Once the prompt is dismissed, the next back press has nothing pending and closes the
        // activity.
        ShadowDialog.getLatestDialog().dismiss();
        rule.activity.dispatchKeyEvent(back);
        assertTrue(rule.activity.isFinishing());
    }

    @Test
    public void sizesAreShownIn1024BasedUnits() throws Exception {
        rule.start();
        // Worked values: 0 shows "-", and 1000 stays in bytes since it is below 1024. 1536 / 1024
        // = 1.50 kB, 52428800 / 1024² = 50.0 MB, and 3 << 30 is exactly 3.00 GB, with fewer
        // decimals as the integer part grows.
        long[] sizes = {0, 1000, 1536, 52428800L, 3L << 30};
        String[] texts = {"-", "1000 B", "1.50 kB", "50.0 MB", "3.00 GB"};
        for (int i = 0; i < sizes.length; i++) {
            File file = new File(rule.recordingsDir(), "s" + i + ".wav");
            // setLength makes a file of the exact size without writing data, so only its length
            // feeds getSizeText.
            RandomAccessFile data = new RandomAccessFile(file, "rw");
            data.setLength(sizes[i]);
            data.close();
            assertEquals(texts[i], new Recording(file).getSizeText());
        }
    }
}
