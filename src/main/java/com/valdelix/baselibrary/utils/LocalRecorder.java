/*
 * start names a timestamped file and launches a thread that runs record until the volatile flag is
 * cleared. stop clears the flag and joins that thread, so the finished WAV header is written
 * before stop returns. record first writes 44 placeholder bytes, then streams PCM, then seeks back
 * and writes the real header with the byte count. Calling start again while recording does
 * nothing.
 */
package com.valdelix.baselibrary.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.valdelix.baselibrary.base.BaseApplication;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The microphone beside a local recording of the device's stream: from start to stop it records
 * 16-bit mono PCM at 44.1 kHz into a WAV file under BaseApplication.SAVE_PATH.
 */
public class LocalRecorder {

    private static final int SAMPLE_RATE = 44100;

    /**
     * Volatile so that the recording thread sees the false written by stop.
     */
    private volatile boolean recording;
    private Thread thread;
    private File file;

    public void start() {
        if (recording) {
            return;
        }
        // Names have one-second resolution, so two recordings started in the same second share a
        // file, and setLength(0) overwrites the earlier one.
        String name = "Audio_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + ".wav";
        file = new File(BaseApplication.SAVE_PATH, name);
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "local-recorder");
        thread.start();
    }

    public void stop() {
        recording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // An interrupted join stops waiting but keeps the interrupt flag set; the thread
                // reference is dropped either way.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    private void record() {
        // getMinBufferSize returns a negative error code for unsupported settings, and the floor
        // of 4096 also covers that case.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4096);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            // The data length is unknown until recording stops, so header space is reserved here
            // and filled in at the end.
            out.write(new byte[44]);
            audioRecord.startRecording();
            byte[] pcm = new byte[bufferSize];
            int total = 0;
            while (recording) {
                // read blocks until a buffer's worth of audio is ready, so stop can wait up to one
                // buffer before the loop sees the flag.
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read > 0) {
                    out.write(pcm, 0, read);
                    // At 88,200 bytes per second, an int total holds about 6.7 hours of audio.
                    total += read;
                }
            }
            out.seek(0);
            out.write(wavHeader(total));
        } catch (IOException e) {
            LogUtils.e(e);
        } finally {
            audioRecord.stop();
            audioRecord.release();
        }
    }

    /** The 44-byte RIFF/WAVE header of dataLength bytes of 16-bit mono PCM. */
    private static byte[] wavHeader(int dataLength) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size excludes the first 8 bytes: 4 for "WAVE", 24 for the fmt chunk and 8 for
        // the data chunk header add up to 36 plus the data.
        header.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataLength);
        return header.array();
    }
}
