/*
 * Holds one recording file's path, name, size, modified time and a lazily read duration. Static
 * helpers format milliseconds as clock text, take a file's extension and read a duration through
 * MediaPlayer. readDuration blocks, so its callers here run it on a worker thread and store the
 * result back in durationMs.
 */
package com.belsalor.voicerec;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.io.File;

public class Recording {
    public String path = "";
    public String fileName = "";
    public int channels = 0;
    public long sizeBytes = 0L;
    public long modifiedTime = 0L;
    /**
     * -1 means the duration has not been read yet; a failed read stores 0.
     */
    public int durationMs = -1;

    public Recording() {

    }

    /**
     * Example: 3725000 ms is 1 hour, 2 minutes and 5 seconds, shown as 1:02:05, while 65000 gives
     * 1:05 with no hour part. Hours wrap at 24. The unread value -1 gives 0:00, because -1 / 1000
     * is 0 in integer division.
     */
    public static String formatDuration(int durationMs) {
        String durText = "";
        try {
            int seconds = (durationMs / 1000) % 60;
            int minutes = (durationMs / (1000 * 60)) % 60;
            int hours = (durationMs / (1000 * 60 * 60)) % 24;
            durText = "" + ((hours > 0) ? (hours + ":") : "") +
                    ((hours > 0 && minutes < 10) ? "0" : "") +
                    ((minutes > 0) ? minutes : "0") +
                    ":" + ((seconds < 10) ? "0" : "") + seconds;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return durText;
    }

    /**
     * Takes the text after the last dot and lowercases it. For example, memo.v2.M4A gives m4a, and
     * a name with no dot gives an empty string.
     */
    public static String extensionOf(String path) {
        String ext = "";
        try {
            String[] parts = path.split("\\.");
            ext = (parts.length > 1) ? parts[parts.length - 1].toLowerCase() : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ext;
    }

    public static void showDurationAsync(final TextView view, final String path, final Recording recording) {
        try {
            // The Handler is bound to the calling thread, so the text is set on that thread, not
            // the worker thread, and only while the view still shows this file.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    Integer duration = (Integer) message.obj;
                    if (path.equals(view.getTag()))
                        view.setText(formatDuration(duration));
                }
            };
            // The worker also stores the duration on the recording, so later row bindings show it
            // without reading the file again.
            new Thread() {
                @Override
                public void run() {
                    int duration = readDuration(path);
                    Message message = handler.obtainMessage(1, Integer.valueOf(duration));
                    recording.durationMs = duration;
                    handler.sendMessage(message);
                }
            }.start();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns 0 when the file cannot be opened or prepared. release() in the finally block frees
     * the player on every path. prepare() blocks while the file is parsed.
     */
    public static int readDuration(String path) {
        int duration = 0;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            duration = player.getDuration();
            player.reset();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            player.release();
        }
        return duration;
    }


    public Recording(File file) {
        loadFromFile(file);
    }

    public Recording(String path) {
        File file = new File(path);
        loadFromFile(file);
    }

    public String getBaseName() {
        // Drops the last dot and everything after it: memo.v2.m4a gives memo.v2. A name with no
        // dot is returned unchanged.
        return fileName.replaceAll("\\.[^.]*$", "");
    }

    public String formatModifiedDate(VoicerecApp app) {
        return app.dateFormat.format(app.timeHelper.toLocalTime(modifiedTime, true));
    }

    /**
     * The duration is not read here and stays at -1.
     */
    public void loadFromFile(File file) {
        path = file.getPath();
        fileName = file.getName();
        modifiedTime = file.lastModified();
        sizeBytes = file.length();
    }

    public String getExtension() {
        return extensionOf(fileName);
    }

    public String getSizeText() {
        return VoicerecApp.formatSize(sizeBytes);
    }

    public String getDurationText() {
        return formatDuration(durationMs);
    }
}
