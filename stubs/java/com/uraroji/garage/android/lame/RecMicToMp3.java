// Stand-in for RecMicToMp3 (LAME-based microphone recorder): no microphone or encoder here, so stop()
// writes an MP3 of silent frames (mono, lowest bitrate) lasting as long as the recording did, and the
// handler hears MSG_REC_STARTED / MSG_REC_STOPPED (or MSG_ERROR_WRITE_FILE).
package com.uraroji.garage.android.lame;

import android.os.Handler;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class RecMicToMp3 {
    public static final int MSG_REC_STARTED = 0;
    public static final int MSG_REC_STOPPED = 1;
    public static final int MSG_ERROR_WRITE_FILE = 2;

    /** Sample rates by MPEG version (1, 2, 2.5), in header index order. */
    private static final List<Integer> RATES = Arrays.asList(44100, 48000, 32000, 22050, 24000, 16000, 11025, 12000, 8000);

    private final String mFilePath;
    private final int mSampleRate;
    private Handler mHandler;
    private long mStartedAt = -1;

    public RecMicToMp3(String filePath, int sampleRate) {
        mFilePath = filePath;
        mSampleRate = sampleRate;
    }

    public void setHandle(Handler handler) {
        mHandler = handler;
    }

    public void start() {
        mStartedAt = System.currentTimeMillis();
        mHandler.sendEmptyMessage(MSG_REC_STARTED);
    }

    public void stop() {
        if (mStartedAt < 0) return;
        long millis = System.currentTimeMillis() - mStartedAt;
        mStartedAt = -1;
        int index = RATES.indexOf(mSampleRate);
        boolean mpeg1 = index < 3;
        // Bitrate index 1: 32 kbps for MPEG-1, 8 kbps for MPEG-2/2.5; frames hold 1152 or 576 samples.
        int frameLength = mpeg1 ? 144 * 32000 / mSampleRate : 72 * 8000 / mSampleRate;
        long frames = Math.max(1, millis * mSampleRate / 1000 / (mpeg1 ? 1152 : 576));
        byte[] frame = new byte[frameLength];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) (mpeg1 ? 0xFB : index < 6 ? 0xF3 : 0xE3);
        frame[2] = (byte) (0x10 | (index % 3) << 2);
        frame[3] = (byte) 0xC0;
        try (OutputStream out = new FileOutputStream(mFilePath)) {
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
            for (long i = 0; i < frames; i++) out.write(frame);
            mHandler.sendEmptyMessage(MSG_REC_STOPPED);
        } catch (IOException e) {
            Log.e("RecMicToMp3", "Cannot write " + mFilePath, e);
            mHandler.sendEmptyMessage(MSG_ERROR_WRITE_FILE);
        }
    }
}
