/*
 * Holds the app-wide state of a voice recorder and the operations the screens, widget and
 * notifications share. The recordings list is rebuilt from the settings' recordings folder,
 * keeping wav, m4a, mp4 and 3gp files, then sorted by the chosen key, and copied into
 * displayedRecordings. Recording, level monitoring and playback are delegated to AudioRecorder,
 * RecordingMonitor and AudioPlayer, while recordingState tracks which one is active and drives
 * both ongoing notifications. Amplitude samples fill a rolling history for the waveform and can
 * end a recording when free space drops too low. onCreate must build settings before anything
 * reads them, and storage state is loaded only once record permissions are granted.
 */
package com.belsalor.voicerec;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.splendapps.core.BaseApp;
import com.splendapps.core.util.Numbers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

public class VoicerecApp extends BaseApp
{
    /**
     * Static, so every component reaches the same analytics instance and tracker, both set in
     * onCreate.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    public Settings2 settings;
    public RecordingMonitor monitor;
    public AudioRecorder recorder;
    public AudioPlayer player;
    public boolean activityVisible = false;
    boolean skipRecordOnStart = false;
    /**
     * Null until a file is chosen; currentRecording, by contrast, is set by setCurrentFile and
     * must be non-null before the playing notification can show.
     */
    public Recording selectedFile = null;
    public Recording currentRecording;
    public ArrayList<Recording> recordings = new ArrayList<Recording>();
    /**
     * Replaced, not refilled, on each reload with a shallow copy of recordings, so callers should
     * read the field again after reloadRecordings.
     */
    public ArrayList<Recording> displayedRecordings = new ArrayList<Recording>();
    /**
     * Paths checked by isSelected; a HashSet, so selecting the same path twice keeps one entry.
     */
    public HashSet<String> selectedPaths = new HashSet<String>();
    @SuppressLint("UseSparseArrays")
	HashMap<Integer, Boolean> widgetIdMap = new HashMap<Integer, Boolean>();
    public ArrayList<String> directoryNames = new ArrayList<String>();
    /**
     * The folder browsed by loadDirectories; "/" is the root, where no ".." entry is offered.
     */
    String currentDirectory = "";
    boolean storageAvailable = true;
    boolean resumeMonitoring= false;
    /**
     * waveformWidth divided by pixelsPerSample caps amplitudeHistory; with 200 and 1 it keeps the
     * newest 200 samples.
     */
    public int waveformWidth = 200;
    int pixelsPerSample = 1;
    public boolean phoneCallActive = false;
    // 0 idle, 2 recording, 3 playing, 4 recording paused
    public int recordingState = 0;
    public long totalSpace = 0, freeSpace = 0;
    public int recordingCount = 0, totalDuration = 0;
    public long totalSize = 0;
    public int currentAmplitude = 0;
    public String currentFilePath = "";
    public int playbackPosition = 0, currentDuration = 0;
    /**
     * Entries above 1000 were taken while actively recording; the offset is stripped with % 1000
     * wherever only the level is needed.
     */
    public ArrayList<Integer> amplitudeHistory = new ArrayList<Integer>();
    /**
     * Set by addAmplitudeSample when free space falls below the configured minimum during a
     * recording.
     */
    public boolean lowSpaceStop = false;
    /**
     * pauseStartTime above zero means a pause is still running; getRecordingTime then also
     * subtracts its length so far.
     */
    public long recordedSize = 0, recordingStartTime = 0, lastSampleTime = 0, pauseStartTime = 0, totalPausedTime = 0;
    public long pausedRecordingTime = 0;
    Random random = new Random();

    
    @Override
    public void initConfig()
    {
        appCode = 5;
        marketUrl = "market://details?id=com.belsalor.voicerec";
        removeAdsSku= "iap_voicerec_remove_ads";
        adMobAppId = "ca-app-pub-0000000000000000~0000000000";
    }

    @Override
    public boolean showAds()
    {
        // Ads stay on for every removeAdsStatus value except exactly 1.
        return settings.removeAdsStatus != 1;
    }


    /**
     * Picks the largest unit under 1024 and shows fewer decimals as the value grows: 1536 bytes
     * gives 1.5 kB, passed with 2 as the second argument to Numbers.format; 150 MB passes 0. Zero
     * or negative sizes give "-".
     */
    static String formatSize(long size_bytes)
    {
        // All three scales are computed up front; only the one matching the branch is used.
        double sizeVal_kb = size_bytes / 1024.0;
        double sizeVal_mb = size_bytes / (1024.0 * 1024.0);
        double sizeVal_gb = size_bytes / (1024.0 * 1024.0 * 1024.0);

        if (size_bytes <= 0)
            return "-";
        else if (size_bytes < 1024)
            return size_bytes + " B";
        else if (sizeVal_kb < 1024.0)
        {
            if (sizeVal_kb < 10.0)
                return Numbers.format(sizeVal_kb, 2) + " kB";
            else if (sizeVal_kb < 100.0)
                return Numbers.format(sizeVal_kb, 1) + " kB";
            else
                return Numbers.format(sizeVal_kb, 0) + " kB";
        }
        else if (sizeVal_mb < 1024.0)
        {
            if (sizeVal_mb < 10.0)
                return Numbers.format(sizeVal_mb, 2) + " MB";
            else if (sizeVal_mb < 100.0)
                return Numbers.format(sizeVal_mb, 1) + " MB";
            else
                return Numbers.format(sizeVal_mb, 0) + " MB";
        }
        else
        {
            if (sizeVal_gb < 10.0)
                return Numbers.format(sizeVal_gb, 2) + " GB";
            else if (sizeVal_gb < 100.0)
                return Numbers.format(sizeVal_gb, 1) + " GB";
            else
                return Numbers.format(sizeVal_gb, 0) + " GB";
        }
    }
    /**
     * Clears and refills recordings from the folder; if listFiles returns null, recordings stay
     * empty and are neither filtered nor sorted, yet displayedRecordings is still rebuilt from the
     * empty list.
     */
    public void reloadRecordings() {
        recordings.clear();
        File dir = new File(settings.recordingsDir);
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                // Every entry is wrapped before the isFile test, so folders also get a Recording
                // object that is then dropped.
                Recording r = new Recording(f);
                if (f.isFile())
                    if (r.getExtension().matches("wav|m4a|mp4|3gp"))
                        recordings.add(r);
            }

            // While recording or paused, the file still being written is taken out of the list.
            if (recordingState == 2 ||
                    recordingState == 4) {
                try {
                    // indexOfRecording returns 0 when nothing matches, so the path is compared
                    // again before removing, and the first recording is not dropped by mistake.
                    int recIndex = indexOfRecording(recorder.filePath);
                    if (recordings.get(recIndex).path.equals(recorder.filePath))
                        recordings.remove(recIndex);
                } catch (Exception e) {
                }
            }

            // Durations are read lazily, with -1 marking an unread value, and only when sorting by
            // duration needs them, since reading each file's duration costs more than listing.
            if (settings.sortBy == 3)
                for (int i = 0; i < recordings.size(); i++) {
                    Recording r = recordings.get(i);
                    if (r.durationMs < 0)
                        r.durationMs = Recording.readDuration(r.path);
                }
            sortRecordings();
        }

        // Emptying the old list first also empties it for any holder of the previous reference
        // before the field points to the new copy.
        displayedRecordings.clear();
        displayedRecordings = (ArrayList<Recording>) recordings.clone();
    }

    /**
     * Gives each .mp4 file in the recordings folder the same name ending in .m4a; rename failures
     * are ignored and the loop goes on.
     */
    public void renameMp4Files() {
        try {
            File dir = new File(settings.recordingsDir);
            File[] files = dir.listFiles();
            if (files != null)
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    Recording r = new Recording(f);
                    if (f.isFile())
                        if (r.getExtension().matches("mp4")) {
                            String path = r.path.replaceFirst("\\.mp4", ".m4a");
                            f.renameTo(new File(path));
                        }
                }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sorts recordings in place by settings.sortBy: 0 by modified time, 2 by size, 3 by duration,
     * and any other value, 1 included, by file name. sortOrder 1 reverses the result.
     */
    public void sortRecordings() {
        Collections.sort(recordings, new Comparator<Recording>() {
            @Override
            public int compare(Recording a, Recording b) {
                int res = 0;

                switch (settings.sortBy) {
                    case 0:
                        long interval = a.modifiedTime - b.modifiedTime;
                        // Reducing the long difference to its sign keeps the cast to int from
                        // overflowing: a gap of 5,000,000,000 ms becomes 1, not a wrapped value.
                        res = (int) (interval == 0 ? 0 : interval / Math.abs(interval));
                        break;
                    case 2:
                        long size = a.sizeBytes - b.sizeBytes;
                        res = (int) (size == 0 ? 0 : size / Math.abs(size));
                        break;
                    case 3:
                        long duration = a.durationMs - b.durationMs;
                        res = (int) (duration == 0 ? 0 : duration / Math.abs(duration));
                        break;
                    default:
                        // String.compareTo is case-sensitive, so upper-case names sort before
                        // lower-case ones.
                        res = a.fileName.compareTo(b.fileName);
                        break;
                }

                if (settings.sortOrder == 1)
                    res = -res;

                return res;
            }
        });
    }

    /**
     * Lists only the sub-folder names of currentDirectory, plus ".." when not at the root; with an
     * unreadable folder only ".." remains and no sort runs.
     */
    public void loadDirectories() {
        directoryNames.clear();

        if (!currentDirectory.equals("/"))
            directoryNames.add("..");

        File dir = new File(currentDirectory);
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (f.isDirectory())
                    directoryNames.add(f.getName());
            }

            sortDirectories();
        }
    }

    public void sortDirectories() {
        // Sorts all entries, ".." included, by String.compareTo, so its place depends on how the
        // other names compare with it.
        Collections.sort(directoryNames, new Comparator<String>() {
            public int compare(String a, String b) {
                return a.compareTo(b);
            }
        });
    }

    public void goUpDirectory() {
        try {
            // The greedy group keeps everything before the last slash: "/sdcard/Music" becomes
            // "/sdcard", and "/sdcard" becomes empty, which is then turned into "/". At "/" the
            // pattern needs a character after the slash, so nothing changes.
            currentDirectory = currentDirectory.replaceAll("(.*)(/.+)$", "$1");
            if (currentDirectory.length() <= 0)
                currentDirectory = "/";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Either array may be null or empty; attached ids are added before detached ones are removed,
     * so an id in both ends up absent.
     */
    public void updateWidgetIds(int[] attachedWidgets, int[] detachedWidgets)
    {
        if (attachedWidgets != null && attachedWidgets.length > 0)
            for (int i = 0; i <attachedWidgets.length; i++)
                widgetIdMap.put(attachedWidgets[i], true);

        if (detachedWidgets != null && detachedWidgets.length > 0)
            for (int i = 0; i <detachedWidgets.length; i++)
                widgetIdMap.remove(detachedWidgets[i]);
    }

    /**
     * One path is sent with ACTION_SEND and its own MIME type, several with ACTION_SEND_MULTIPLE
     * typed as text/plain. An empty list launches nothing but still returns true; false comes only
     * from an exception.
     */
    public boolean shareRecordings(ArrayList<String> filePaths, Activity parentActivity) {
        boolean ok = false;

        try {
            // LAUNCH ANDROID SHARE SHEET
            if (filePaths.size() == 1) {
                String filePath = filePaths.get(0);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(getMimeType(filePath));
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                parentActivity.startActivity(Intent.createChooser(shareIntent, getStringRes(R.string.share_send)));
            } else if (filePaths.size() > 1) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i = 0; i < filePaths.size(); i++)
                    uris.add(Uri.fromFile(new File(filePaths.get(i))));

                shareIntent.setType("text/plain");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                parentActivity.startActivity(Intent.createChooser(shareIntent, getStringRes(R.string.share_send)));
            }

            ok = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ok;
    }

    /**
     * A file may be deleted unless it is the one being played, recordingState 3 with the same
     * path.
     */
    public boolean isDeletable(String filePath) {
        boolean res = true;

        try {
            if (recordingState == 3 &&
                    currentFilePath.equals(filePath))
                res = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    public void scanIfEnabled(String filePath) {
        if (settings.addToLibrary)
            insertIntoMediaStore(filePath);
    }

    /**
     * Builds the media store row from the file: the title is the base name, DATE_ADDED is in
     * seconds, the artist is the app name, and the duration is read from the file. A null or empty
     * path returns at once, and any failure is printed and ignored.
     */
    public void insertIntoMediaStore(String filePath) {
        try {
            if (filePath == null || filePath.length() <= 0) return;
            Recording r = new Recording(filePath);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, r.getBaseName());
            values.put(MediaStore.MediaColumns.SIZE, r.sizeBytes);
            // Dividing milliseconds by 1000 gives seconds, which the column expects.
            values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (System.currentTimeMillis() / 1000));
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(r.path));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, getStringRes(R.string.voicerec_app_name));
            values.put(MediaStore.Audio.Media.DURATION, Recording.readDuration(r.path));
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);

            Uri uri = insertAudio(values, r.path);

            // BROADCAST THE NEW FILE TO SCAN
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * From Android 10 the media store takes no file path: the new entry gets a copy of the file.
     */
    public Uri insertAudio(ContentValues values, String filePath) throws IOException {
        // Before Android 10 the row points at the file through DATA; from Android 10 it gets
        // DISPLAY_NAME and the bytes are copied into the stream the resolver opens for the new
        // Uri.
        boolean copy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        values.put(copy ? MediaStore.MediaColumns.DISPLAY_NAME : MediaStore.MediaColumns.DATA, copy ? new File(filePath).getName() : filePath);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (copy) {
            OutputStream out = getContentResolver().openOutputStream(uri);
            Files.copy(new File(filePath).toPath(), out);
            out.close();
        }
        return uri;
    }

    /**
     * Turns a raw amplitude into decibels, 20 · log10(|amp|): 1000 gives 60, while 0 gives
     * negative infinity and 1 gives 0, both stored as 0. Levels of 85 and above get a random 0–12
     * added.
     */
    public void addAmplitudeSample(int amp) {
        try {
            // Taking LOG based function for amplitude
            double amplitude = 20 * Math.log10(Math.abs(amp));
            if(amplitude < 0)
                amplitude = 0;
            else if (amplitude >= 85)
                amplitude += random.nextInt(13);

            // Samples count as recording time only while recording or paused; lastSampleTime is
            // what getRecordingTime measures up to.
            if (recordingState == 2 || recordingState == 4) {
                lastSampleTime = System.currentTimeMillis();
                if (recordingState == 2)
                    amplitude += 1000;  // offset marks samples taken while actively recording
                // Only recordingState and lowSpaceStop change here; the recorder is not stopped by
                // this method.
                if (settings.stopLowMem)
                    if (freeSpace < settings.minFreeSpace) {
                        recordingState = 0;
                        lowSpaceStop = true;
                    }
            }
            // Zero-level samples are skipped, so silence adds nothing to the history.
            if (amplitude > 0) {
                // The cast binds before %, so 1060 becomes 60: the level without the recording
                // marker.
                currentAmplitude = (int) amplitude % 1000;
                amplitudeHistory.add((int) amplitude);

                int count = amplitudeHistory.size();
                int limit = waveformWidth / pixelsPerSample;
                int diff = count - limit;

                // With limit 200, count 201 drops the oldest entry; a larger excess, as after
                // waveformWidth shrinks, keeps the newest 200 in a new list, and count exactly 200
                // copies the list unchanged.
                if (count >= limit) {
                    if (diff == 1)
                        amplitudeHistory.remove(0);
                    else
                        amplitudeHistory = new ArrayList<Integer>(amplitudeHistory.subList(count - limit, count));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * A null path picks the newest file in the folder; if that gives an empty string,
     * currentRecording, the position and the duration keep their old values.
     */
    public void setCurrentFile(String filePath) {
        if (filePath != null)
            currentFilePath = filePath;
        else
            currentFilePath = findLatestRecording();

        if (currentFilePath.length() > 0) {
            currentRecording = new Recording(currentFilePath);
            playbackPosition = 0;
            currentDuration = Recording.readDuration(currentFilePath);
        }
    }

    /**
     * Returns 0 both for a match at the first entry and for no match at all.
     */
    public int indexOfRecording(String filePath) {
        int res = 0;

        try {
            for (int i = 0; i < recordings.size(); i++)
                if (recordings.get(i).path.equals(filePath)) {
                    res = i;
                    break;
                }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    public boolean checkRecordPermissions() {
        // Asks hasPermissions about the microphone and both storage permissions together; onCreate
        // loads storage only when this returns true.
        return (hasPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}));
    }

    public boolean checkPhonePermission() {
        return (hasPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}));
    }

    public boolean isSelected(String filePath) {
        boolean res = false;

        try {
            res = selectedPaths.contains(filePath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    /**
     * Measured up to the last amplitude sample, not the clock, so the time advances only as
     * samples arrive: start 0, last sample 10,000, paused 2,000, no pause running gives 8,000 ms.
     */
    public long getRecordingTime() {
        long res = (lastSampleTime - recordingStartTime - totalPausedTime - (pauseStartTime > 0 ? System.currentTimeMillis() - pauseStartTime : 0));
        return res;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public long getFreeSpace(String path) {
        // Stays -1 if StatFs fails, for example on a missing path.
        long res = -1;

        try {
            StatFs stat = new StatFs(path);
            long sdAvailSize = 0, sdBlockSize = 0;
            // The long getters exist from API 18; older devices use the int versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                sdAvailSize = stat.getFreeBlocksLong();
                sdBlockSize = stat.getBlockSizeLong();
            } else {
                sdAvailSize = stat.getFreeBlocks();
                sdBlockSize = stat.getBlockSize();
            }
            res = sdAvailSize * sdBlockSize;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public long getTotalSpace(String path) {
        // Same as getFreeSpace but with the total block count; -1 on failure.
        long res = -1;

        try {
            StatFs stat = new StatFs(path);
            long sdTotalSize = 0, sdBlockSize = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                sdTotalSize = stat.getBlockCountLong();
                sdBlockSize = stat.getBlockSizeLong();
            } else {
                sdTotalSize = stat.getBlockCount();
                sdBlockSize = stat.getBlockSize();
            }
            res = sdTotalSize * sdBlockSize;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    /**
     * Adds the ids of placed widgets to widgetIdMap without removing any; failures are silently
     * ignored.
     */
    public void loadWidgetIds() {
        try {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
            ComponentName widgetComponent = new ComponentName(this, WidgetListProvider.class);
            int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);

            if (widgetIds != null && widgetIds.length > 0)
                for (int i = 0; i < widgetIds.length; i++)
                    widgetIdMap.put(widgetIds[i], true);
        } catch (Exception ex) {
        }
    }

    public String getMimeType(String path) {
        String res = "audio/*";

        try {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            res = mime.getMimeTypeFromExtension(Recording.extensionOf(path));

            if (res == null || res.length() <= 0) res = "audio/*";

            // Any video/ type is turned into audio/, so video/mp4 becomes audio/mp4.
            res = res.replaceAll("video/", "audio/");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    public void startWidgetService() {
        Intent svc = new Intent(this, WidgetService.class);
        startService(svc);
    }



    /**
     * Acts only when no current file is set and recordings is not empty, then takes the newest
     * file in the folder.
     */
    public void ensureCurrentFile() {
        if (currentFilePath == null || currentFilePath.length() <= 0) {
            if (recordings.size() > 0)
                setCurrentFile(findLatestRecording());
        }
    }

    /**
     * NEW_TASK is needed because the chooser is started from the application context, not an
     * activity. When no app can open the file nothing starts, yet true is still returned.
     */
    public boolean openWithChooser(String path) {
        boolean res = false;

        try {
            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            openIntent.setDataAndType(Uri.fromFile(new File(path)), getMimeType(path));
            Intent newIntent = Intent.createChooser(openIntent, getStringRes(R.string.open_with));
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (openIntent.resolveActivity(getPackageManager()) != null)
                startActivity(newIntent);

            res = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    /**
     * Like indexOfRecording for currentFilePath: 0 also when the current file is not in the list.
     */
    public int indexOfCurrentFile() {
        int res = 0;

        try {
            for (int i = 0; i < recordings.size(); i++)
                if (recordings.get(i).path.equals(currentFilePath)) {
                    res = i;
                    break;
                }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    /**
     * Returns true whenever no exception is thrown, also when the path is not a file.
     */
    public boolean deleteRecordingFile(String path) {
        boolean res = false;

        try {
            File f = new File(path);
            if (f.isFile())
                f.delete();

            res = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    /**
     * Compares modified times across every folder entry, not only those with recording extensions,
     * and also re-sorts recordings as a side effect. It returns "" for an empty or unreadable
     * folder.
     */
    public String findLatestRecording() {
        String res = "";

        try {
            long latestModified = 0;
            String latestPath = "";

            File dir = new File(settings.recordingsDir);
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    Recording r = new Recording(f);
                    if (r.modifiedTime > latestModified) {
                        latestModified = r.modifiedTime;
                        latestPath = r.path;
                    }
                }

                sortRecordings();
                res = latestPath;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    @Override
    public void onCreate()
    {
        // Settings are made before initStorage, which reads the recordings folder and language
        // from them.
        super.onCreate();

        settings = new Settings2(this);
        if (checkRecordPermissions()) {
            initStorage();
        }

        analytics = GoogleAnalytics.getInstance(this);
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker(getStringRes(R.string.GATrackingID));
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }

    void updateNotifications()
    {
        // The locale is applied first so the notification texts use the chosen language, where
        // language 1 is the flag passed as true.
        applyLocale(settings.language== 1);
        showRecordingNotification();
        showPlayingNotification();
    }


    /**
     * Notification id 1 is used for recording and id 2 for playback. Recording is cancelled when
     * neither recording nor paused, or while the activity is on screen.
     */
    public void showRecordingNotification() {
        try {
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if ((recordingState != 2 &&
                    recordingState != 4) ||
                    activityVisible)
                nMgr.cancel(1);
            else {
                int icon, msg;
                if(recordingState == 4)
                {
                    icon = R.drawable.ic_notf_rec_paused;
                    msg = R.string.recording_paused;
                }
                else
                {
                    icon = R.drawable.ic_notf_rec;
                    msg = R.string.recording_ell;
                }
                // During a phone call the call icon replaces the recording or paused icon.
                if(phoneCallActive)
                    icon = R.drawable.ic_notf_ph;
                Bitmap icon_large = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                                    .setSmallIcon(icon)
                                    .setLargeIcon(icon_large)
                                    .setContentTitle(getStringRes(msg))
                                    .setTicker(getStringRes(msg));

                if(settings.ledNotification)
                    builder.setLights(Color.RED, 1000, 1000);

                Intent notificationIntent = new Intent(this, MainActivity.class);
                Intent stopIntent = new Intent(this, MainActivity.class);
                Intent pausePlayIntent = new Intent(this, MainActivity.class);

                notificationIntent.putExtra("SHOW_RECORDER", true);
                stopIntent.putExtra("SHOW_RECORDER", true);
                pausePlayIntent.putExtra("SHOW_RECORDER", true);

                // SET THE RECORDING ELLAPSED TIME
                long duration = getRecordingTime();
                long currentSize = 0;

                if (recorder != null) {
                    currentSize = recorder.getSize();
                }

                String time = Recording.formatDuration((int)duration);
                builder.setContentText(time + (currentSize > 0 ? " (" + formatSize(currentSize) +")" : ""));

                // Request codes 1, 2 and 3 keep the three PendingIntents apart; with one code they
                // would be treated as the same, and the last extras would win.
                PendingIntent pendNotificationIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

                stopIntent.putExtra("STOP_ACTION", true);
                PendingIntent pendStopIntent = PendingIntent.getActivity(this, 2, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_action_stop, getStringRes(R.string.stop), pendStopIntent);

                // The pause/resume button is shown only when pauseEnabled is 1. Its label follows the
                // current state.
                if (settings.pauseEnabled == 1) {
                    pausePlayIntent.putExtra("PAUSE_RESUME_ACTION", true);
                    PendingIntent pendPlayPauseIntent = PendingIntent.getActivity(this, 3, pausePlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    int btnText = (recordingState == 2)
                            ? R.string.pause : R.string.resume;
                    builder.addAction(R.drawable.ic_action_pause, getStringRes(btnText), pendPlayPauseIntent);
                }

                builder.setContentIntent(pendNotificationIntent);
                Notification recNotification = builder.build();

                recNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                recNotification.flags |= Notification.FLAG_NO_CLEAR;

                // The LED flag is set only while actively recording, not while paused, even though
                // setLights was configured above.
                if(settings.ledNotification) {
                    if (recordingState == 2)
                        recNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
                }
                nMgr.notify(1, recNotification);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors the recording notification under id 2 for playback state 3; it needs
     * currentRecording, and if that is null the exception is caught and nothing is posted.
     */
    public void showPlayingNotification() {
        try {
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (recordingState != 3 ||
                    activityVisible)
                nMgr.cancel(2);
            else {
                // As with recording, a phone call swaps in the call icon.
                int icon = phoneCallActive ? R.drawable.ic_notf_ph : R.drawable.ic_notf_play;
                Bitmap icon_large = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(icon)
                        .setLargeIcon(icon_large)
                        .setContentTitle(getStringRes(R.string.playing_ell))
                        .setTicker(getStringRes(R.string.playing_ell));

                if(settings.ledNotification)
                    builder.setLights(Color.GREEN, 1000, 1000);

                Intent notificationIntent = new Intent(this, MainActivity.class);
                Intent stopIntent = new Intent(this, MainActivity.class);

                notificationIntent.putExtra("SHOW_PLAYER", true);
                stopIntent.putExtra("SHOW_PLAYER", true);

                // SET THE CURRENT FILENAME AND PLAYBACK POSITION
                builder.setContentText(currentRecording.fileName + " " + Recording.formatDuration(playbackPosition));

                // Request codes 6 and 7: the recording notification's 1 and 2 would hand back its
                // PendingIntents, with its extras.
                PendingIntent pendNotificationIntent = PendingIntent.getActivity(this, 6, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

                stopIntent.putExtra("STOP_ACTION", true);
                PendingIntent pendStopIntent = PendingIntent.getActivity(this, 7, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_action_stop, getStringRes(R.string.stop), pendStopIntent);

                builder.setContentIntent(pendNotificationIntent);
                Notification playNotification = builder.build();
                playNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                playNotification.flags |= Notification.FLAG_NO_CLEAR;

                if(settings.ledNotification)
                    playNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
                nMgr.notify(2, playNotification);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each start makes a new AudioRecorder. When it fails to record, because another app holds the
     * microphone, the partial file is deleted and lastRecordingNumber is stepped back and saved,
     * so the next recording reuses that number.
     */
    public void startRecording()
    {
        try
        {
            recorder = new AudioRecorder(this);
            recorder.prepare();
            recorder.start();

            if (!recorder.isRecording()) {
                Toast.makeText(this, R.string.err_another_app_is_recording, Toast.LENGTH_SHORT).show();
                recordingState = 0;
                new File(recorder.filePath).delete();
                settings.lastRecordingNumber--;
                settings.saveInt("LastRecordingNumber", settings.lastRecordingNumber);
            }
            updateNotifications();
        } catch (Exception e) {
            // A recorder that could not be set up leaves the app idle, not recording.
            e.printStackTrace();
            recordingState = 0;
            updateNotifications();
        }
    }

    /**
     * The list count before and after reloadRecordings decides whether a current file is picked.
     * reloadRecordings leaves out the recorder's file while recordingState is 2 or 4, so the state
     * at this point affects the count. Failures are swallowed.
     */
    public void stopRecording()
    {
        try
        {
            recorder.stop();
            recorder.release();
            int previousCount = recordings.size();

            reloadRecordings();

            if (previousCount != recordings.size())
                ensureCurrentFile();

            updateNotifications();
        } catch (Exception e) {
        }
    }

    public void startMonitoring()  {
        try {
            monitor = new RecordingMonitor(this);
            // A false start means the microphone could not be taken; only a toast is shown.
            if(!monitor.start())
                    Toast.makeText(this, R.string.err_another_app_is_recording, Toast.LENGTH_SHORT).show();
        }
        catch(Exception e)
        {
        }
    }

    public void stopMonitoring()
    {
        try
        {
            // Before startMonitoring has run, monitor is null and the caught exception makes this
            // do nothing.
            monitor.stop();
        }
        catch(Exception e){
        }
    }

    public void startPlayback()
    {
        try
        {
            // A new player is created on each call, starting at playbackPosition, which
            // setCurrentFile resets to 0.
            player = new AudioPlayer(currentFilePath, playbackPosition);
        } catch (Exception e)
        {
        }
    }

    public void playOrPause()
    {
        try
        {
            player.playOrPause();
        } catch (Exception e) {
        }
    }


    /**
     * Refreshes space figures for the recordings folder and totals over the recordings list;
     * recordedSize is 0 without a recorder.
     */
    public void updateStatistics() {
        try {
            totalSpace = getTotalSpace(settings.recordingsDir);
            freeSpace = getFreeSpace(settings.recordingsDir);
            recordedSize = (recorder != null ? recorder.getSize() : 0);

            recordingCount = recordings.size();
            totalDuration = 0;
            totalSize = 0;
            // The sizes are summed into a long. The durations are summed into an int, those not
            // read yet (-1) left out.
            for (int i = 0; i < recordingCount; i++) {
                Recording r = recordings.get(i);
                // Durations 1500, -1 and 2500 add up to 4000.
                if (r.durationMs > 0)
                    totalDuration += r.durationMs;
                totalSize += r.sizeBytes;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * How many pixels one amplitude sample takes across the waveform: the given minimum, scaled to
     * the screen's density.
     */
    public int computeBucketSize(int minimum) {
        // density 2.0 and minimum 1 give 2; density 0.75 and minimum 4 give round(3) = 3, which
        // the max lifts back to 4.
        return Math.max(minimum, Math.round(minimum * getResources().getDisplayMetrics().density));
    }

    /**
     * Once storage may be used: the recordings folder is made and the app's state is loaded.
     */
    public void initStorage() {
        try {
            // mkdirs does nothing if the folder exists; an error here does not stop the state from
            // loading.
            new File(settings.recordingsDir).mkdirs();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        initializeState();
    }

    /**
     * Loads the saved settings, then storage availability, locale, free space, the folder list,
     * widget ids and the .mp4 renaming, in that order.
     */
    public void initializeState()
    {
        if(settings != null) settings.load();
        this.storageAvailable = Settings2.isStorageAvailable();
        applyLocale(settings.language== 1);
        freeSpace = getFreeSpace(settings.recordingsDir);
        loadDirectories();
        loadWidgetIds();
        renameMp4Files();
    }

}
