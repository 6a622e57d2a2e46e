/*
 * Robolectric tests that drive the main activity the way a user does, through row menus, the
 * selection action mode, the sort dialog, the record-and-name flow, the folder setting and the
 * remove-ads offer. Each test fills the recordings folder through AppRule, starts the activity and
 * lets looper time pass after every tap so that dialogs, animations and services settle. Checks
 * read the list's rows, files on disk, saved settings, toasts and started intents.
 */
package com.belsalor.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ActionsTest {
    @Rule
    public AppRule rule = new AppRule();

    /**
     * File i is "r<i>.wav" with a 60 s duration and is (i+1) minutes old, so r0 is the newest; the
     * view pager is then moved to the list page.
     */
    File[] startWith(int... sizes) throws Exception {
        // The app must be set before addRecording, which reads its recordings folder.
        rule.app = AppRule.app();
        File[] files = new File[sizes.length];
        for (int i = 0; i < sizes.length; i++)
            files[i] = rule.addRecording("r" + i + ".wav", 60000, sizes[i], (i + 1) * 60000L);
        rule.start();
        rule.activity.viewPager.setCurrentItem(1);
        rule.idle(1200);
        return files;
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    <T> T custom(AlertDialog d) {
        // The view a dialog set with setView is the first child of the AppCompat custom panel.
        return (T) ((ViewGroup) d.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
    }

    void pick(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        rule.idle(300);
    }

    void press(int button) {
        dialog().getButton(button).performClick();
        rule.idle(600);
    }

    /**
     * Row menu items as used here: 0 share, 1 delete, 2 set as ringtone, 3 open with.
     */
    void rowMenu(int row, int item) {
        rule.tap(rule.activity.recordingsList.getChildAt(row).findViewById(R.id.layItemMenu));
        pick(dialog().getListView(), item);
    }

    /**
     * Registers a fake handler, so resolving this intent finds an activity.
     */
    void resolves(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = "other";
        shadowOf(rule.app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * File names of the visible rows, in list order, joined by spaces.
     */
    String rows() {
        String res = "";
        ListView list = rule.activity.recordingsList;
        for (int i = 0; i < list.getChildCount(); i++)
            res += ((TextView) list.getChildAt(i).findViewById(R.id.tvItemFilename)).getText() + " ";
        return res.trim();
    }

    @Test
    public void rowMenuSharesAndOpensWith() throws Exception {
        File[] files = startWith(100, 200);
        rowMenu(0, 0);
        // Sharing goes through a chooser, so the send intent sits inside EXTRA_INTENT.
        Intent share = shadowOf(rule.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(files[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));

        resolves(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(files[1]), "audio/x-wav"));
        rowMenu(1, 3);
        // Open-with is started from the application context, not from the activity.
        Intent open = shadowOf(rule.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(files[1]), open.getData());
    }

    @Test
    public void rowMenuDeletesButNotThePlayingFile() throws Exception {
        File[] files = startWith(100, 200);
        ListView list = rule.activity.recordingsList;
        // Clicking a row plays it; the check below expects recordingState 3 afterwards.
        list.performItemClick(list.getChildAt(0), 0, 0);
        rule.idle(600);
        assertEquals(3, rule.app.recordingState);
        rowMenu(0, 1);
        // The file being played is kept, and a toast asks to stop playback first.
        assertTrue(files[0].exists());
        assertEquals(rule.app.getString(R.string.stop_play_file_first), ShadowToast.getTextOfLatestToast());
        rowMenu(1, 1);
        assertFalse(files[1].exists());
        assertEquals("r0", rows());
    }

    @Test
    public void rowMenuSetsRingtoneOnceWritingSettingsIsAllowed() throws Exception {
        startWith(300);
        AppOpsManager ops = (AppOpsManager) rule.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is denied, so setting the ringtone first opens the system screen for that
        // permission.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), rule.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        rowMenu(0, 2);
        ShadowActivity.IntentForResult asked = shadowOf(rule.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), rule.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The permission is granted before the result comes back, so the ringtone is set on
        // return.
        shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        rule.idle(100);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(rule.app, RingtoneManager.TYPE_RINGTONE);
        // The ringtone content is the 300-byte recording.
        assertEquals(300, rule.app.getContentResolver().openInputStream(ringtone).available());
        assertEquals(rule.app.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionModeDeletesTheSelectionAndMovesTheCurrentFile() throws Exception {
        File[] files = startWith(100, 200, 300);
        // At start the newest recording, r0, is the current file.
        assertEquals(files[0].getPath(), rule.app.currentFilePath);
        rule.tap(rule.activity.recordingsList.getChildAt(0).findViewById(R.id.cbItemCheck));
        rule.tap(rule.activity.recordingsList.getChildAt(1).findViewById(R.id.cbItemCheck));
        assertEquals("2", rule.activity.playerFragment.actionMode.getTitle());
        rule.activity.playerFragment.actionMode.getMenu().performIdentifierAction(R.id.action_ctx_delete, 0);
        rule.idle(600);
        assertFalse(files[0].exists() || files[1].exists());
        assertEquals("r2", rows());
        // With r0 deleted, the current file moves to the one left, r2.
        assertEquals(files[2].getPath(), rule.app.currentFilePath);
        // Deleting also ends the action mode.
        assertEquals(null, rule.activity.playerFragment.actionMode);
    }

    @Test
    public void sortBySizeDescending() throws Exception {
        // Sizes 100, 300 and 200 give r1 r2 r0 when sorted by size, largest first.
        startWith(100, 300, 200);
        rule.activity.toolbar.getMenu().performIdentifierAction(R.id.action_sort, 0);
        rule.idle(300);
        pick(dialog().getListView(), 2);
        // The negative button applies the sort, and the checks below expect sortOrder 1 with the
        // largest file first.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("r1 r2 r0", rows());
        Settings2 saved = new Settings2(rule.app);
        assertEquals(2, saved.sortBy);
        assertEquals(1, saved.sortOrder);
    }

    void recordAndName(String name) throws Exception {
        // Format 1 writes .wav, asking for a name is on, and the file is added to the media
        // library.
        rule.app.settings.recordingFormat = 1;
        rule.app.settings.askForFilename = true;
        rule.app.settings.addToLibrary = true;
        rule.app.settings.save();
        rule.tap(rule.activity.recordButton);
        rule.idle(1000);
        // A real second passes as well, beside the looper time that idle advances.
        Thread.sleep(1000);
        rule.tap(rule.activity.stopButton);
        rule.idle(1000);
        this.<EditText>custom(dialog()).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void stopAsksForTheNewRecordingsName() throws Exception {
        rule.start();
        recordAndName("Interview");
        File named = new File(rule.recordingsDir(), "Interview.wav");
        assertEquals(1, rule.recordingsDir().listFiles().length);
        assertEquals(named.getPath(), rule.app.currentFilePath);
        // After naming, the app switches to the list page.
        assertEquals(1, rule.activity.viewPager.getCurrentItem());
        assertEquals("Interview", rows());
        // The name also reaches the MediaStore library, since addToLibrary is on.
        android.database.Cursor library = rule.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        assertTrue(library.moveToFirst());
        assertEquals("Interview.wav", library.getString(0));
    }

    @Test
    public void aNameTakenByAnotherRecordingKeepsBoth() throws Exception {
        File taken = startWith(100)[0];
        rule.activity.viewPager.setCurrentItem(0);
        rule.idle(600);
        recordAndName("r0");
        // The existing r0 keeps its 100 bytes, so the new recording did not overwrite it.
        assertEquals(100, taken.length());
        assertEquals(2, rule.app.recordings.size());
    }

    @Test
    public void subfolderBecomesTheRecordingsFolder() throws Exception {
        rule.app = AppRule.app();
        // A subfolder "Sub" holding inner.wav sits under the recordings folder next to r0.
        rule.addRecording("Sub/inner.wav", 1000, 100, 0);
        startWith(100);
        rule.activity.viewPager.setCurrentItem(2);
        rule.idle(600);
        rule.activity.settingsFragment.findPreference("RecordingsFolder").performClick();
        rule.idle(300);
        // Item 1 of the folder list is Sub.
        pick(this.<ListView>custom(dialog()), 1);
        press(DialogInterface.BUTTON_POSITIVE);
        String sub = rule.app.settings.recordingsDir;
        assertTrue(sub.endsWith("/Sub"));
        // The new folder is stored, shown as the preference summary and used for the list.
        assertEquals(sub, new Settings2(rule.app).recordingsDir);
        assertEquals(sub, rule.activity.settingsFragment.findPreference("RecordingsFolder").getSummary());
        rule.activity.viewPager.setCurrentItem(1);
        rule.idle(600);
        assertEquals("inner", rows());
    }

    @Test
    public void removeAdsOfferAfterTheFirstDay() throws Exception {
        rule.app = AppRule.app();
        // A first launch two days ago makes the remove-ads offer due at start.
        rule.app.settings.save("FirstLaunchTime", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        // The same intent moreAppsIntent builds for this package, so a store app is found for it.
        resolves(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:com.belsalor")));
        rule.start();
        rule.idle(1000);
        press(DialogInterface.BUTTON_POSITIVE);
        // The purchase does not complete under test, so the toast reports that.
        assertEquals(rule.app.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
    }
}
