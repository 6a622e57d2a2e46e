/*
 * Records one file in one of two ways, chosen by settings.recordingFormat. Format 1 opens an
 * AudioRecord, and a background thread copies its 16-bit samples into a RandomAccessFile behind a
 * WAV header. The other formats give the whole job to a prepared MediaRecorder. Calls go prepare,
 * start, stop, release, and prepare also picks and saves the next free file number. The read
 * thread and the caller share recording, dataBytes and level through volatile fields, and stop
 * joins that thread before it rewrites the header with the final sizes.
 */
package com.belsalor.voicerec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * One recording into a new numbered file of the recordings folder: format 1 as a 16-bit PCM WAV
 * written from AudioRecord, the other formats through MediaRecorder.
 */
public class AudioRecorder {
    VoicerecApp app;
    public String filePath = "";
    MediaRecorder mediaRecorder;
    AudioRecord audioRecord;
    RandomAccessFile wavFile;
    Thread readThread;
    int channels, sampleRate, bufferSize;
    /**
     * Set only once the file and header exist, so a start that fails leaves it false; stop clears
     * it to end the read loop.
     */
    volatile boolean recording = false;
    /**
     * Counts only sample bytes, without the 44 header bytes.
     */
    volatile long dataBytes = 0;
    volatile int level = 0;

    public AudioRecorder(VoicerecApp app) {
        this.app = app;
    }

    public void prepare() throws IOException {
        Settings2 s = app.settings;
        new File(s.recordingsDir).mkdirs();
        // The number goes up until it names no file yet, so no recording is overwritten.
        do {
            s.lastRecordingNumber++;
            filePath = new File(s.recordingsDir, String.format(Locale.US, "Rec%03d.%s", s.lastRecordingNumber, s.getExtension())).getPath();
        } while (new File(filePath).exists());
        // Saved before anything is recorded, so a recording that then fails still uses up its
        // number.
        s.saveInt("LastRecordingNumber", s.lastRecordingNumber);

        channels = s.recordStereo ? 2 : 1;
        sampleRate = s.getSampleRateHz();
        if (s.recordingFormat == 1) {
            int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            // Takes the larger of the platform minimum and sampleRate / 5 * channels bytes, a
            // tenth of a second of 16-bit sound: 44100 Hz mono gives 8820 bytes, or 4410 samples.
            bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT), sampleRate / 5 * channels);
            audioRecord = new AudioRecord(s.audioSource, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } else {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(s.audioSource);
            mediaRecorder.setOutputFormat(s.getOutputFormat());
            mediaRecorder.setAudioEncoder(s.getAudioEncoder());
            mediaRecorder.setAudioSamplingRate(sampleRate);
            mediaRecorder.setAudioEncodingBitRate(s.getBitrateBps());
            mediaRecorder.setAudioChannels(channels);
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.prepare();
        }
    }

    public void start() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.start();
                recording = true;
                return;
            }
            audioRecord.startRecording();
            // Another app holding the microphone leaves the state at stopped.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                return;
            // Mode "rw" does not shorten an existing file, so setLength(0) empties it before the
            // header goes in at offset 0.
            wavFile = new RandomAccessFile(filePath, "rw");
            wavFile.setLength(0);
            // Written now with dataBytes at 0 so that the samples start at byte 44; stop writes it
            // again with the real sizes.
            writeWavHeader();
            recording = true;
            readThread = new Thread() {
                @Override
                public void run() {
                    readSamples();
                }
            };
            readThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the microphone until stopped. While paused (state 4) what is read is dropped.
     */
    void readSamples() {
        // bufferSize counts bytes, so the short buffer holds half as many samples, and bytes is
        // sized to hold them again as 16-bit values.
        short[] buffer = new short[bufferSize / 2];
        byte[] bytes = new byte[buffer.length * 2];
        try {
            while (recording) {
                int count = audioRecord.read(buffer, 0, buffer.length);
                // A count of zero, or a negative error code, makes the loop wait 10 ms and read
                // again rather than end.
                if (count <= 0) {
                    Thread.sleep(10);
                    continue;
                }
                // The level is taken before the pause check, so the waveform keeps moving while
                // paused.
                level = RecordingMonitor.peak(buffer, count);
                if (app.recordingState == 4)
                    continue;
                for (int i = 0; i < count; i++) {
                    // Low byte first, as WAV stores samples little-endian: the sample 0x1234
                    // becomes the bytes 0x34 then 0x12.
                    bytes[2 * i] = (byte) buffer[i];
                    bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
                }
                wavFile.write(bytes, 0, count * 2);
                dataBytes += count * 2;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The 44-byte RIFF header of 16-bit PCM; its two sizes are right once dataBytes is final.
     */
    void writeWavHeader() throws IOException {
        wavFile.seek(0);
        wavFile.writeBytes("RIFF");
        // RandomAccessFile writes big-endian, so each number goes through reverseBytes to come out
        // little-endian; the RIFF size is the file length minus 8, that is 36 more header bytes
        // plus the data.
        wavFile.writeInt(Integer.reverseBytes((int) (36 + dataBytes)));
        wavFile.writeBytes("WAVEfmt ");
        wavFile.writeInt(Integer.reverseBytes(16));
        wavFile.writeShort(Short.reverseBytes((short) 1));
        wavFile.writeShort(Short.reverseBytes((short) channels));
        wavFile.writeInt(Integer.reverseBytes(sampleRate));
        // Byte rate, then block align: 16000 Hz stereo gives 16000 * 2 * 2 = 64000 bytes a second
        // and 4 bytes a frame.
        wavFile.writeInt(Integer.reverseBytes(sampleRate * channels * 2));
        wavFile.writeShort(Short.reverseBytes((short) (channels * 2)));
        wavFile.writeShort(Short.reverseBytes((short) 16));
        wavFile.writeBytes("data");
        wavFile.writeInt(Integer.reverseBytes((int) dataBytes));
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * The loudest sample of the last read, for the waveform and the pulse.
     */
    public int getLevel() {
        if (mediaRecorder != null)
            return mediaRecorder.getMaxAmplitude();
        return level;
    }

    public long getSize() {
        if (mediaRecorder != null)
            return new File(filePath).length();
        // For WAV the size is worked out, not read from disk: 44 plus the sample bytes written so
        // far, or 0 before start has opened the file.
        return wavFile != null ? 44 + dataBytes : 0;
    }

    public void stop() throws Exception {
        // The MediaRecorder is stopped only if start had set recording.
        boolean wasRecording = recording;
        recording = false;
        if (mediaRecorder != null) {
            if (wasRecording)
                mediaRecorder.stop();
            return;
        }
        // Joining first means the thread has made its last write before the header is rewritten
        // and the file is closed.
        if (readThread != null)
            readThread.join();
        audioRecord.stop();
        if (wavFile != null) {
            writeWavHeader();
            wavFile.close();
        }
    }

    public void release() {
        if (mediaRecorder != null)
            mediaRecorder.release();
        if (audioRecord != null)
            audioRecord.release();
    }
}
