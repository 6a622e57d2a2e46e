/*
 * Builds the dialogs for recordings and settings and carries out what the user picks in them. Each
 * action changes fields of the app or its settings, reloads the recordings from disk and then
 * refreshes the screen it affects. A row's menu goes through runAction by code. Delete, sort,
 * rename and change of folder all end with reloadRecordings. The ringtone action only stores the
 * file in app.selectedFile and asks the activity for write-settings access, and setAsRingtone is
 * the separate step that registers the file and sets it.
 */
package com.belsalor.voicerec;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * The dialogs and actions on recordings: a row's menu, deleting, sorting, naming a new recording,
 * choosing the recordings folder and the remove-ads offer.
 */
public class RecordingActions {
    // The codes of runAction, in the order of a row's menu.
    static final int SHARE = 1, DELETE = 2, RINGTONE = 3, OPEN_WITH = 4;

    VoicerecApp app;
    MainActivity activity;

    public RecordingActions(VoicerecApp app, MainActivity activity) {
        this.app = app;
        this.activity = activity;
    }

    public void showActions(final Recording recording) {
        String[] items = {app.getStringRes(R.string.share_send), app.getStringRes(R.string.delete), app.getStringRes(R.string.set_as_ringtone), app.getStringRes(R.string.open_with)};
        new AlertDialog.Builder(activity)
                .setTitle(recording.fileName)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which counts from 0 in the order of items, so adding 1 gives the code:
                        // the third item, which 2, runs RINGTONE (3).
                        runAction(which + 1, recording);
                    }
                })
                .show();
    }

    /**
     * Deleting with no recording deletes the selection.
     */
    public void runAction(int code, Recording recording) {
        try {
            if (code == SHARE) {
                ArrayList<String> paths = new ArrayList<String>();
                paths.add(recording.path);
                app.shareRecordings(paths, activity);
            } else if (code == DELETE) {
                // Copied, so that clearing it for a single recording leaves the selection itself
                // untouched.
                ArrayList<String> paths = new ArrayList<String>(app.selectedPaths);
                if (recording != null) {
                    paths.clear();
                    paths.add(recording.path);
                }
                deleteRecordings(paths);
            } else if (code == RINGTONE) {
                app.selectedFile = recording;
                activity.ensureWriteSettings();
            } else if (code == OPEN_WITH) {
                app.openWithChooser(recording.path);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The file being played is kept. The list, the current file and the widget follow.
     */
    void deleteRecordings(ArrayList<String> paths) {
        for (String path : paths) {
            // A refused path gets a toast of its own, and the remaining paths are still deleted.
            if (!app.isDeletable(path)) {
                app.showToast(R.string.stop_play_file_first);
                continue;
            }
            app.deleteRecordingFile(path);
            // Deleting the current file empties it, so ensureCurrentFile below runs with no
            // current file.
            if (path.equals(app.currentFilePath)) {
                app.currentFilePath = "";
                app.currentDuration = 0;
            }
        }
        app.selectedPaths.clear();
        // The list is reloaded from disk before the current file is checked and before the Player
        // tab and the widget are refreshed, so all of them see the files as they are now.
        app.reloadRecordings();
        app.ensureCurrentFile();
        activity.playerFragment.refreshList();
        app.startWidgetService();
    }

    public void setAsRingtone(Recording recording) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, recording.getBaseName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, app.getMimeType(recording.path));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            // insertAudio gets the title, the MIME type and the ringtone flag, and the URI it
            // returns becomes the default ringtone; any failure is only logged, and no toast is
            // shown.
            Uri uri = app.insertAudio(values, recording.path);
            RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, uri);
            app.showToast(R.string.ringtone_set);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The choices are settings.sortBy 0 date, 1 name, 2 size and 3 duration; the two buttons set
     * the order.
     */
    public void showSortDialog() {
        String[] items = {app.getStringRes(R.string.sort_by_date), app.getStringRes(R.string.sort_by_name), app.getStringRes(R.string.sort_by_size), app.getStringRes(R.string.sort_by_duration)};
        // A one-element array, because the anonymous listener cannot assign a local variable; it
        // holds the radio choice until a button reads it, so cancelling changes nothing.
        final int[] sortBy = {app.settings.sortBy};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sort)
                .setSingleChoiceItems(items, sortBy[0], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sortBy[0] = which;
                    }
                })
                .setPositiveButton(R.string.ascending, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // sortOrder 0 is ascending and 1 is descending; load defaults to 1.
                        sort(sortBy[0], 0);
                    }
                })
                .setNegativeButton(R.string.descending, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sort(sortBy[0], 1);
                    }
                })
                .show();
    }

    void sort(int sortBy, int sortOrder) {
        app.settings.sortBy = sortBy;
        app.settings.sortOrder = sortOrder;
        // save writes every setting, not only the two sort fields.
        app.settings.save();
        app.reloadRecordings();
        activity.playerFragment.refreshList();
    }

    /**
     * Names the newest recording. An empty name keeps the old one; the extension always stays.
     */
    public void showNewRecordingDialog() {
        // Example: for Rec004.wav, the name Talk gives Talk.wav in the same folder; an empty name,
        // an existing Talk.wav or a failed rename keeps Rec004.wav as the path.
        final Recording recording = new Recording(app.findLatestRecording());
        final EditText nameEdit = new EditText(activity);
        nameEdit.setText(recording.getBaseName());
        // The dialog cannot be cancelled, so the reload, the choice of current file and the switch
        // to page 1 always follow.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.new_recording)
                .setView(nameEdit)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String path = recording.path;
                        String name = nameEdit.getText().toString().trim();
                        File renamed = new File(new File(path).getParent(), name + "." + recording.getExtension());
                        // renameTo would overwrite another recording of that name.
                        if (name.length() > 0 && !renamed.exists() && new File(path).renameTo(renamed))
                            path = renamed.getPath();
                        app.reloadRecordings();
                        app.setCurrentFile(path);
                        app.scanIfEnabled(path);
                        activity.viewPager.setCurrentItem(1, true);
                    }
                })
                .show();
    }

    /**
     * The recordings-folder chooser: ".." goes up, a folder goes in, OK takes the folder shown.
     */
    public void showFolderDialog() {
        // Browsing changes only app.currentDirectory, and the setting changes only on OK, so
        // Cancel leaves the folder as it was.
        app.currentDirectory = app.settings.recordingsDir;
        app.loadDirectories();
        final FolderListAdapter adapter = new FolderListAdapter(activity);
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(app.currentDirectory)
                .setView(listView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        app.settings.recordingsDir = app.currentDirectory;
                        app.settings.save();
                        // The current file may belong to the old folder, so it is cleared before
                        // the list of the new folder is loaded.
                        app.currentFilePath = "";
                        app.reloadRecordings();
                        app.ensureCurrentFile();
                        activity.settingsFragment.updateRecordingsFolderSummary();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Set after show() because it refers to dialog, which exists only once the builder returns
        // it; each move retitles the open dialog.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getFolderName(position);
                if (name.equals(".."))
                    app.goUpDirectory();
                else
                    app.currentDirectory = new File(app.currentDirectory, name).getPath();
                app.loadDirectories();
                adapter.notifyDataSetChanged();
                dialog.setTitle(app.currentDirectory);
            }
        });
    }

    public void showRemoveAdsOffer() {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.remove_ads_offer)
                .setPositiveButton(R.string.remove_ads, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.purchaseRemoveAds();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
