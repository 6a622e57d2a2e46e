/*
 * Wraps one MediaPlayer that plays one file at a time. open resets it, sets the data source and
 * prepares it synchronously, so the constructor and playFile both go through open before any start
 * or seek. onCompletion raises the completed flag, which a caller polls to learn the file ran to
 * its end.
 */
package com.belsalor.voicerec;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one recording at a time; playOrPause() toggles between playing and paused.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener {
    /**
     * The same instance is reused for every file, since open resets it rather than making a new
     * one; after release it cannot be used again.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    // The file was played to its end.
    public boolean completed = false;

    public AudioPlayer(String path, int positionMs) throws IOException {
        open(path);
        mediaPlayer.seekTo(positionMs);
    }

    void open(String path) throws IOException {
        // Cleared before the reset, so a flag left from the previous file never marks the new one
        // as finished.
        completed = false;
        mediaPlayer.reset();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepare();
    }

    public void playOrPause() {
        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
        else
            mediaPlayer.start();
    }

    public void seekTo(int positionMs) {
        mediaPlayer.seekTo(positionMs);
    }

    /**
     * Moves to another file and plays it from its start.
     */
    public void playFile(String path) throws IOException {
        open(path);
        mediaPlayer.start();
    }

    public int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public void release() {
        mediaPlayer.release();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        completed = true;
    }
}
