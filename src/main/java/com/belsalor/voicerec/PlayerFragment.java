/*
 * Runs the playback tab. It inflates the player layout, stores its views on MainActivity fields,
 * and wires the seek bar, the volume bar and the recording list to shared state in activity.app:
 * recordings, selectedPaths, recordingState and playbackPosition. A tap on a row either toggles
 * its selection or starts PlayerService on that file, while a long tap or a row checkbox begins a
 * selection. After any change, refreshList brings everything in line: it syncs the contextual
 * action mode to the selection, shows either the empty panel or the player, rebinds the rows, and
 * starts a background pass that fills in missing durations. onAttach and onCreateView must run
 * first, because every method reads activity and the views set there.
 */
package com.belsalor.voicerec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.ArrayList;

public class PlayerFragment extends android.support.v4.app.Fragment {
    /**
     * Set in onAttach and again in onCreateView. Every method dereferences it, so none of them may
     * run unless the fragment is attached.
     */
    MainActivity activity;

    /**
     * Non-null while the contextual bar for selected recordings is shown. onDestroyActionMode sets
     * it back to null.
     */
    android.support.v7.view.ActionMode actionMode;

    public static int maxWidthDp = 400;

    /**
     * Called after any change to the list or the selection: from row clicks, from the action mode,
     * and from the checkbox handler in RecordingListAdapter. If an exception is thrown, it is
     * printed and the rest of the refresh is skipped.
     */
    public void refreshList() {
        try {
            updateActionMode();
            // With no recordings, noRecordingsPanel (layNoRecordings) is shown and playerPanel
            // (layPlayer) is hidden. The status line is only updated when recordings exist.
            if (activity.app.recordings.size() <= 0) {
                activity.noRecordingsPanel.setVisibility(View.VISIBLE);
                activity.playerPanel.setVisibility(View.GONE);
            } else {
                activity.noRecordingsPanel.setVisibility(View.GONE);
                activity.playerPanel.setVisibility(View.VISIBLE);
                updateStatus();
            }
            // Rebinds every visible row, so checkboxes, backgrounds and the per-row menu follow
            // the current selectedPaths.
            activity.recordingsAdapter.notifyDataSetChanged();

            boolean itemsSelected = activity.app.selectedPaths.size() > 0;

            // The list scrolls to the playing item only when nothing is selected, so it does not
            // jump while the user is ticking rows.
            if (!itemsSelected) {
                activity.scrollToPlayingItem();
            }

            // A new task starts on every call. It skips recordings whose duration is already
            // known, so later calls only read files added since.
            new DurationLoadTask().execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("DefaultLocale")
    public void updateActionMode() {
        try {
            int count = activity.app.selectedPaths.size();
            boolean selecting = count > 0;

            if (selecting && actionMode == null) {
                actionMode = activity.startSupportActionMode(new ActionModeCallback(activity));
            } else if (!selecting && actionMode != null) {
                actionMode.finish();
            }

            if (actionMode != null) {
                // The title is just the selected count, for example 3 when three paths are
                // selected.
                String title = "" + count;
                actionMode.setTitle(title);
                actionMode.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the music stream's volume and moves the volume bar to match it. It is called each time
     * the tab becomes visible, so the bar reflects changes made while the tab was hidden.
     */
    void syncVolume() {
        try {
            AudioManager audioManager = (AudioManager) activity.app.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            activity.volumeSeekBar.setProgress(currentVolume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_player, container, false);

        // These views are stored on MainActivity so the activity and the adapter can reach them.
        // They stay null until this method has run.
        activity.noRecordingsPanel = (RelativeLayout) view.findViewById(R.id.layNoRecordings);
        activity.playerPanel = (RelativeLayout) view.findViewById(R.id.layPlayer);
        // Logical width in dp is pixels divided by density. For example, 1440 px at density 3.5 is
        // about 411 dp, which is over 400, so the panel is narrowed to 400 dp. By contrast, 1080
        // px at density 3.0 is 360 dp, and the layout width is kept.
        Display display = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = getResources().getDisplayMetrics().density;
        float logicalWidth = metrics.widthPixels / density;
        if (logicalWidth > maxWidthDp) {
            ViewGroup.LayoutParams params = activity.playerPanel.getLayoutParams();
            params.width = activity.app.dpToPx(maxWidthDp);
            activity.playerPanel.setLayoutParams(params);
        }

        activity.playButton = (ImageButton) view.findViewById(R.id.btnPlay);
        activity.pausePlayButton = (ImageButton) view.findViewById(R.id.btnPause);
        activity.prevButton = (ImageButton) view.findViewById(R.id.btnPrev);
        activity.nextButton = (ImageButton) view.findViewById(R.id.btnNext);
        activity.positionText = (TextView) view.findViewById(R.id.tvTimeFromStart);
        activity.remainingText = (TextView) view.findViewById(R.id.tvTimeToEnd);
        activity.progressSeekBar = (SeekBar) view.findViewById(R.id.sbSeek);
        // The bar works in percent from 0 to 100, not in milliseconds; onProgressChanged scales it
        // by currentDuration.
        activity.progressSeekBar.setMax(100);
        activity.progressSeekBar.setProgress(0);
        activity.progressSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a user drag seeks. Progress set from code arrives with fromUser false and
                // is ignored here.
                if (fromUser) {
                    // Example: progress 25 with currentDuration 200000 gives position 50000, which
                    // is shown as 0:50 elapsed and -2:30 remaining.
                    int position = (int) ((progress / 100.0) * activity.app.currentDuration);
                    activity.app.playbackPosition = position;
                    if (activity.app.player != null) {
                        activity.app.player.seekTo(position);
                    }
                    activity.positionText.setText(Recording.formatDuration(position));
                    activity.remainingText.setText("-" + Recording.formatDuration(activity.app.currentDuration - position));
                }
            }
        });

        activity.playerStatusText = (TextView) view.findViewById(R.id.tvStatusBar);
        activity.recordingsList = (ListView) view.findViewById(R.id.lvMainList);
        // The adapter reads activity.app.recordings by index, so the click positions below index
        // the same list.
        activity.recordingsAdapter = new RecordingListAdapter(activity);
        activity.recordingsList.setAdapter(activity.recordingsAdapter);
        activity.recordingsList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Recording recording = activity.app.recordings.get(position);
                if (recording != null) {

                    // While anything is selected, a tap toggles that row's selection instead of
                    // playing it.
                    if (activity.app.selectedPaths.size() > 0) {
                        if (activity.app.isSelected(recording.path)) {
                            activity.app.selectedPaths.remove(recording.path);
                        } else {
                            activity.app.selectedPaths.add(recording.path);
                        }
                        refreshList();
                    } else {
                        // states 2 and 4: recording, 3: playing
                        if (activity.app.recordingState == 2 || activity.app.recordingState == 4) {
                            activity.app.showToast(R.string.stop_rec_before_play);
                        } else {
                            activity.playButton.setVisibility(View.GONE);
                            activity.pausePlayButton.setVisibility(View.VISIBLE);
                            activity.app.setCurrentFile(recording.path);
                            activity.recordingsAdapter.notifyDataSetChanged();
                            // If a file is already playing, setCurrentFile has just switched the
                            // file; the service is then stopped and started again with
                            // playbackPosition reset to 0. From any other state, the state is set
                            // to 3 before the service starts.
                            if (activity.app.recordingState == 3) {
                                activity.app.player.seekTo(0);
                                activity.stopService(new Intent(activity, PlayerService.class));
                                activity.app.playbackPosition = 0;
                                activity.startService(new Intent(activity, PlayerService.class));
                            } else {
                                activity.app.recordingState = 3;
                                activity.startService(new Intent(activity, PlayerService.class));
                            }
                        }
                    }
                }
            }
        });

        activity.recordingsList.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Recording recording = activity.recordingsAdapter.getRecording(position);
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbItemCheck);
                    if (activity.app.isSelected(recording.path)) {
                        activity.app.selectedPaths.remove(recording.path);
                        checkBox.setChecked(false);
                    } else {
                        activity.app.selectedPaths.add(recording.path);
                        checkBox.setChecked(true);
                    }
                    refreshList();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        final AudioManager audioManager = (AudioManager) activity.app.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        activity.volumeSeekBar = (SeekBar) view.findViewById(R.id.sbVolume);
        // The bar's range is the stream's steps from 0 to max, so progress maps one to one onto a
        // volume index.
        activity.volumeSeekBar.setMax(maxVolume);
        activity.volumeSeekBar.setProgress(currentVolume);
        activity.volumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Applied on every change, including the setProgress call made from syncVolume.
                // FLAG_PLAY_SOUND asks the system to play a sound when the volume changes.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
            }
        });

        return view;
    }

    @SuppressLint("DefaultLocale")
    void updateStatus() {
        int recordingCount = activity.app.recordingCount;
        String status = "" + recordingCount +
                " " + activity.app.getStringRes(recordingCount > 1 ? R.string.recordings : R.string.recording).toLowerCase() +
                ", " + Recording.formatDuration(activity.app.totalDuration) +
                " (" + VoicerecApp.formatSize(activity.app.totalSize) + ")";
        activity.playerStatusText.setText(status);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) getActivity();
        activity.playerFragment = this;
        activity.previousTab = activity.currentTab;
        activity.currentTab = 2;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible && activity != null) {
            activity.previousTab = activity.currentTab;
            activity.currentTab = 2;
            activity.clicksEnabled = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.clicksEnabled = true;
                }
            }, 1000);
            refreshList();
            activity.invalidateOptionsMenu();
            syncVolume();
            activity.updatePlayerButtons();
            activity.maybeShowInterstitial();
        }
    }

    /**
     * Reads missing durations for all recordings off the UI thread. A file that cannot be read
     * gets 0, as in the list's rows, and the loop goes on.
     */
    private class DurationLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                for (int i = 0; i < activity.app.recordings.size(); i++) {
                    Recording recording = activity.app.recordings.get(i);
                    // -1 marks a duration that has not been read. A failed read stores 0, so that
                    // file is not read again.
                    if (recording.durationMs < 0)
                        recording.durationMs = Recording.readDuration(recording.path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.app.updateStatistics();
            updateStatus();
        }
    }

    private class ActionModeCallback implements android.support.v7.view.ActionMode.Callback {
        public ActionModeCallback(MainActivity activity) {
            PlayerFragment.this.activity = activity;
        }

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.main_ctx, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            // The selection is copied into a new list before selectedPaths is cleared, so the list
            // passed to shareRecordings keeps its paths. The refreshList call after the clear ends
            // the action mode.
            if (item.getItemId() == R.id.action_ctx_share_send) {
                activity.app.shareRecordings(new ArrayList<String>(activity.app.selectedPaths), activity);
                activity.app.selectedPaths.clear();
                activity.playerFragment.refreshList();
                activity.invalidateOptionsMenu();
            } else if (item.getItemId() == R.id.action_ctx_delete) {
                // Delete is refused with a toast while a file is playing (state 3). Otherwise
                // RecordingActions carries out the delete.
                if (activity.app.recordingState == 3) {
                    activity.app.showToast(R.string.stop_play_file_first);
                } else {
                    new RecordingActions(activity.app, activity).runAction(RecordingActions.DELETE, null);
                }
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            actionMode = null;
            activity.app.selectedPaths.clear();
            refreshList();
        }
    }

}
