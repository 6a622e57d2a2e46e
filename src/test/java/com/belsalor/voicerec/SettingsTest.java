/*
 * Checks the Settings tab (tab 2). Choices in its list and check-box preferences must reach the
 * Recorder tab summary and be stored. WAV must disable the bitrate and allow pause, and
 * stop-on-call must wait for the phone permission. Recording must lock most items, and
 * record-on-start must take effect. choose mimics the list dialog, so a value is stored only if
 * the change listener accepts it. Stored values are checked through a second Settings2 built from
 * the app.
 */
package com.belsalor.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public AppRule rule = new AppRule();

    void showTab(int tab) {
        rule.activity.viewPager.setCurrentItem(tab);
        // 600 ms of looper time lets the page switch finish before preferences or views are read.
        rule.idle(600);
    }

    Preference preference(String key) {
        return rule.activity.settingsFragment.findPreference(key);
    }

    /** As the list's dialog does when the user picks a value. */
    void choose(String key, String value) {
        ListPreference list = (ListPreference) preference(key);
        // callChangeListener runs the preference's listener, which may reject the value; only then
        // does setValue store and show it.
        if (list.callChangeListener(value))
            list.setValue(value);
    }

    @Test
    public void choicesReachTheRecorderTabAndTheStoredSettings() {
        rule.start();
        showTab(2);
        choose("RecordingFormat", "3");
        choose("SampleRate", "1");
        choose("EncoderBitate", "1");
        preference("RecordStereo").performClick();
        // Trace: format "3" shows 3GP, rate "1" shows 8 kHz and bitrate "1" gives 32 kbps. The
        // Recorder tab joins these with Stereo.
        assertEquals("3GP", preference("RecordingFormat").getSummary());
        assertEquals("8 kHz", preference("SampleRate").getSummary());
        showTab(0);
        assertEquals("3GP 8 kHz 32 kbps Stereo", rule.activity.outputInfoText.getText().toString());

        Settings2 loaded = new Settings2(rule.app);
        assertEquals(3, loaded.recordingFormat);
        assertEquals(8000, loaded.getSampleRateHz());
        assertEquals(32000, loaded.getBitrateBps());
        assertTrue(loaded.recordStereo);
    }

    @Test
    public void wavHasNoBitrateAndPauses() {
        rule.start();
        showTab(2);
        choose("RecordingFormat", "1");
        // WAV has no bitrate, so the item is disabled with an explanatory summary, and pause is
        // enabled (1).
        assertFalse(preference("EncoderBitate").isEnabled());
        assertEquals(rule.app.getString(R.string.encoder_bitrate_not_available), preference("EncoderBitate").getSummary());
        assertEquals(1, rule.app.settings.pauseEnabled);
        showTab(0);
        assertEquals("WAV 16 kHz Mono", rule.activity.outputInfoText.getText().toString());
        choose("RecordingFormat", "2");
        // Switching to format 2 turns pause off (0) and says so in a toast.
        assertEquals(rule.app.getString(R.string.pause_disabled_info), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rule.app.settings.pauseEnabled);
    }

    @Test
    public void stopOnCallAsksForThePhonePermission() {
        rule.start();
        showTab(2);
        preference("StopOnCall").performClick();
        // The click alone leaves the box unchecked and the setting off until the permission is
        // granted; the request uses code 11.
        assertFalse(((CheckBoxPreference) preference("StopOnCall")).isChecked());
        assertFalse(rule.app.settings.stopOnCall);
        ShadowActivity.PermissionsRequest request = shadowOf(rule.activity).getLastRequestedPermission();
        assertEquals(11, request.requestCode);

        shadowOf(rule.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once granted, the callback checks the box and the setting is stored.
        rule.activity.onRequestPermissionsResult(11, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(((CheckBoxPreference) preference("StopOnCall")).isChecked());
        assertTrue(new Settings2(rule.app).stopOnCall);
    }

    @Test
    public void everyItemIsDisabledWhileRecording() throws Exception {
        rule.start();
        rule.tap(rule.activity.recordButton);
        rule.idle(600);
        showTab(2);
        assertEquals(rule.app.getString(R.string.setts_not_avail_when_rec), ShadowToast.getTextOfLatestToast());
        PreferenceGroup general = (PreferenceGroup) preference("GeneralCategory");
        for (int i = 0; i < general.getPreferenceCount(); i++) {
            String key = general.getPreference(i).getKey();
            // Only Language and RemoveAds stay enabled while recording. The key is the assertion
            // message, so a failure names the item.
            assertEquals(key, key.equals("Language") || key.equals("RemoveAds"), general.getPreference(i).isEnabled());
        }
        assertFalse(preference("AvailableMemory").isEnabled());
    }

    @Test
    public void recordOnStartRecordsWhenTheAppOpens() {
        // recOnStart is saved before the activity starts, so the first start begins recording
        // (state 2) and shows a toast.
        AppRule.prepare(true);
        AppRule.app().settings.recOnStart = true;
        AppRule.app().settings.save();
        rule.start();
        rule.idle(1000);
        assertEquals(2, rule.app.recordingState);
        assertTrue(rule.app.recorder.isRecording());
        assertEquals(rule.app.getString(R.string.record_on_start_toast), ShadowToast.getTextOfLatestToast());
    }
}
