/*
 * load reads every setting from the inherited prefs into public fields when the object is built,
 * and save writes them back, so callers change a field and then call save. recordingFormat,
 * sampleRate and encoderBitrate are choices counted from 1 and looked up in the static tables at
 * index - 1. audioSource holds the MediaRecorder source value itself, which getAudioSourceResId
 * looks up by searching. pauseEnabled is worked out from the format on every load and save and is
 * never stored.
 */
package com.belsalor.voicerec;

import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Environment;

import com.splendapps.core.Settings;

import java.io.File;

/**
 * The app's settings, under the keys and in the types of the preference screen (list preferences
 * store strings), so that the Settings tab and this class read each other's values.
 */
public class Settings2 extends Settings {
    // Each list choice, from 1, mapped to its value and to the string that names it.
    static final int[] AUDIO_SOURCES = {MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.VOICE_CALL};
    /**
     * Matches AUDIO_SOURCES position for position, so a source value found at i has its name at i.
     */
    static final int[] AUDIO_SOURCE_NAMES = {R.string.source_mic, R.string.source_camcorder, R.string.source_voice_recognition, R.string.source_voice_communication, R.string.source_voice_call};
    static final int[] FORMAT_NAMES = {R.string.format_wav, R.string.format_m4a, R.string.format_3gp};
    static final String[] FORMAT_EXTENSIONS = {"wav", "m4a", "3gp"};
    // Format 1 is written from AudioRecord, so it has no container or encoder of MediaRecorder.
    static final int[] OUTPUT_FORMATS = {0, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.THREE_GPP};
    static final int[] AUDIO_ENCODERS = {0, MediaRecorder.AudioEncoder.AAC, MediaRecorder.AudioEncoder.AMR_NB};
    /**
     * Indexed by sampleRate - 1, so the default choice 2 gives 16000 Hz.
     */
    static final int[] SAMPLE_RATES = {8000, 16000, 22050, 44100};
    static final int[] SAMPLE_RATE_NAMES = {R.string.rate_8000, R.string.rate_16000, R.string.rate_22050, R.string.rate_44100};
    /**
     * Indexed by encoderBitrate - 1, so the default choice 4 gives 128000 bit/s.
     */
    static final int[] BITRATES = {32000, 64000, 96000, 128000, 192000};
    static final int[] BITRATE_NAMES = {R.string.bitrate_32, R.string.bitrate_64, R.string.bitrate_96, R.string.bitrate_128, R.string.bitrate_192};

    VoicerecApp app;
    /**
     * audioSource is a MediaRecorder source value; the next three are choices from 1 into the
     * tables above.
     */
    public int audioSource, recordingFormat, sampleRate, encoderBitrate, language;
    public boolean askForFilename, recordStereo, stopLowMem, recOnStart, stopOnCall, screenOn, addToLibrary, ledNotification, fullscreenRecording;
    public String recordingsDir;
    public int sortBy, sortOrder, lastRecordingNumber;
    public long firstLaunchTime, lastAdRequestMillis;
    // 1 where the recording format can pause: format 1 only.
    public int pauseEnabled;
    // A recording stops, and none starts, with less free space than this.
    public long minFreeSpace = 5L * 1024 * 1024;

    public Settings2(VoicerecApp app) {
        super(app);
        this.app = app;
        // Loaded in the constructor, so every field is set as soon as the object exists.
        load();
    }

    /**
     * Storage is usable: the recordings folder can be chosen.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void load() {
        super.load();
        // List preferences hold strings, so each value is read as a string and turned into an int
        // by the app's valueParser.
        audioSource = app.valueParser.parse(prefs.getString("AudioSource", "1"), 1);
        // The default format 2 is m4a, recorded through MediaRecorder.
        recordingFormat = app.valueParser.parse(prefs.getString("RecordingFormat", "2"), 2);
        sampleRate = app.valueParser.parse(prefs.getString("SampleRate", "2"), 2);
        encoderBitrate = app.valueParser.parse(prefs.getString("EncoderBitate", "4"), 4);
        language = app.valueParser.parse(prefs.getString("Language", "0"), 0);
        askForFilename = prefs.getBoolean("AskForFilename", false);
        recordStereo = prefs.getBoolean("RecordStereo", false);
        stopLowMem = prefs.getBoolean("StopLowMem", true);
        recOnStart = prefs.getBoolean("RecOnStart", false);
        stopOnCall = prefs.getBoolean("StopOnCall", false);
        screenOn = prefs.getBoolean("ScreenOn", false);
        addToLibrary = prefs.getBoolean("AddToLib", false);
        ledNotification = prefs.getBoolean("LedNotf", false);
        fullscreenRecording = prefs.getBoolean("FullscreenRecording", false);
        // With no saved folder, a VoiceRecorder folder at the root of external storage is used.
        recordingsDir = prefs.getString("RecordingsFolder", new File(Environment.getExternalStorageDirectory(), "VoiceRecorder").getPath());
        sortBy = prefs.getInt("SortBy", 0);
        sortOrder = prefs.getInt("SortOrder", 1);
        lastRecordingNumber = prefs.getInt("LastRecordingNumber", 0);
        lastAdRequestMillis = prefs.getLong("MonetizerRemoveAdsLastRequestMillis", 0);
        firstLaunchTime = prefs.getLong("FirstLaunchTime", 0);
        // Stored once, the first time load finds no value, and kept from then on.
        if (firstLaunchTime == 0) {
            firstLaunchTime = System.currentTimeMillis();
            save("FirstLaunchTime", firstLaunchTime);
        }
        // Worked out rather than read, so it always matches the format just loaded.
        pauseEnabled = recordingFormat == 1 ? 1 : 0;
    }

    public void save() {
        // Worked out again here, as a caller may have changed recordingFormat before saving.
        pauseEnabled = recordingFormat == 1 ? 1 : 0;
        // lastRecordingNumber and FirstLaunchTime are not written here; they go through their own
        // single-key saves.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("AudioSource", "" + audioSource);
        editor.putString("RecordingFormat", "" + recordingFormat);
        editor.putString("SampleRate", "" + sampleRate);
        editor.putString("EncoderBitate", "" + encoderBitrate);
        editor.putString("Language", "" + language);
        editor.putBoolean("AskForFilename", askForFilename);
        editor.putBoolean("RecordStereo", recordStereo);
        editor.putBoolean("StopLowMem", stopLowMem);
        editor.putBoolean("RecOnStart", recOnStart);
        editor.putBoolean("StopOnCall", stopOnCall);
        editor.putBoolean("ScreenOn", screenOn);
        editor.putBoolean("AddToLib", addToLibrary);
        editor.putBoolean("LedNotf", ledNotification);
        editor.putString("RecordingsFolder", recordingsDir);
        editor.putInt("SortBy", sortBy);
        editor.putInt("SortOrder", sortOrder);
        // apply returns at once and writes in the background, and the fields already hold the new
        // values.
        editor.apply();
    }

    public int getAudioSourceResId() {
        // A value missing from the table falls back to the first name, the microphone.
        int res = AUDIO_SOURCE_NAMES[0];
        for (int i = 0; i < AUDIO_SOURCES.length; i++)
            if (AUDIO_SOURCES[i] == audioSource)
                res = AUDIO_SOURCE_NAMES[i];
        return res;
    }

    public int getRecordingFormatResId() {
        // Expects a choice from 1 to 3; format 1 gives FORMAT_NAMES[0].
        return FORMAT_NAMES[recordingFormat - 1];
    }

    public int getSampleRateResId() {
        return SAMPLE_RATE_NAMES[sampleRate - 1];
    }

    public int getEncoderBitrateResId() {
        return BITRATE_NAMES[encoderBitrate - 1];
    }

    /**
     * Only the MediaRecorder formats take an encoder bitrate, since format 1 writes raw 16-bit
     * PCM.
     */
    public boolean usesBitrate() {
        return recordingFormat != 1;
    }

    public String getExtension() {
        return FORMAT_EXTENSIONS[recordingFormat - 1];
    }

    public int getOutputFormat() {
        return OUTPUT_FORMATS[recordingFormat - 1];
    }

    public int getAudioEncoder() {
        return AUDIO_ENCODERS[recordingFormat - 1];
    }

    /**
     * For example, choice 4 gives 44100 Hz.
     */
    public int getSampleRateHz() {
        return SAMPLE_RATES[sampleRate - 1];
    }

    public int getBitrateBps() {
        return BITRATES[encoderBitrate - 1];
    }
}
