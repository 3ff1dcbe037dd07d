/*
 * Sessions are told apart by a counter: start and stop each bump mSession, and the worker loop
 * runs only while its own number is still current, so a newer start or any stop ends the older
 * loop at its next read. The single worker thread runs sessions one after another. stop waits up
 * to two seconds for the last submitted task, unless it is called from that worker itself, such as
 * from a callback.
 */
package com.lanvifen.engine.chivox;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The microphone recorder the engines share, one session at a time: 16 kHz mono 16-bit PCM from AudioRecord,
 * handed to the engine chunk by chunk (every 100 ms) and written to a WAV file. The callbacks run on the
 * recorder's own thread; stop() returns once the session has ended (onStopped delivered).
 * AltemexEngine only stops it before its SDK takes the microphone.
 */
public class ChivoxRecorder {
    public static final int CHANNELS = 1;
    public static final int FREQUENCY = 16000;
    /**
     * Bytes per 100 ms: 16000 samples × 2 bytes / 10 = 3200.
     */
    private static final int CHUNK = FREQUENCY * 2 / 10;
    private static ChivoxRecorder sInstance;
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private volatile boolean mRunning;
    private volatile int mSession;
    private Future<?> mTask;
    /**
     * Lets stop() see that it is running on the worker, where waiting on its own task could only
     * end by the two-second timeout.
     */
    private volatile Thread mThread;

    public interface Callback {
        void onStarted();

        void onData(byte[] buffer, int size);

        void onStopped();

        void onError(String error);
    }

    /** The shared recorder, made on first use. */
    public static synchronized ChivoxRecorder sharedInstance() {
        if (sInstance == null) {
            sInstance = new ChivoxRecorder();
        }
        return sInstance;
    }

    /** The shared recorder, or null while none was made. */
    public static ChivoxRecorder getInstance() {
        return sInstance;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /** Starts a session that records into wavPath (none if null); a running session is stopped first. */
    public synchronized void start(final String wavPath, final Callback callback) {
        // A session queued behind a running one begins only after that one returns; the bump here
        // already ends the older loop.
        final int session = ++mSession;
        mRunning = true;
        mTask = mWorker.submit(new Runnable() {
            @Override
            public void run() {
                record(session, wavPath, callback);
            }
        });
    }

    public void stop() {
        Future<?> task;
        synchronized (this) {
            mSession++;
            mRunning = false;
            task = mTask;
        }
        if (task != null && Thread.currentThread() != mThread) {
            try {
                task.get(2, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void record(int session, String wavPath, Callback callback) {
        AudioRecord recorder = null;
        RandomAccessFile wav = null;
        mThread = Thread.currentThread();
        try {
            // A session superseded before the worker reached it exits without opening the
            // microphone or calling any callback.
            if (session != mSession) {
                return;
            }
            int minSize = AudioRecord.getMinBufferSize(FREQUENCY, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCY, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, CHUNK * 4));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("AudioRecord initialize failed");
            }
            if (wavPath != null) {
                new File(wavPath).getAbsoluteFile().getParentFile().mkdirs();
                wav = new RandomAccessFile(wavPath, "rw");
                wav.setLength(0);
                // 44 zero bytes reserve room for the header, which is filled in at the end once
                // the data size is known.
                wav.write(new byte[44]);
            }
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException("AudioRecord start failed");
            }
            callback.onStarted();
            byte[] buffer = new byte[CHUNK];
            int total = 0;
            while (session == mSession) {
                int size = recorder.read(buffer, 0, buffer.length);
                if (size < 0) {
                    throw new IOException("AudioRecord read error " + size);
                }
                // Rechecked after the blocking read, so a chunk read after stop is neither written
                // nor delivered.
                if (size > 0 && session == mSession) {
                    if (wav != null) {
                        wav.write(buffer, 0, size);
                    }
                    total += size;
                    callback.onData(buffer, size);
                }
            }
            recorder.stop();
            if (wav != null) {
                wav.seek(0);
                wav.write(wavHeader(total));
            }
            // Sent only on a normal end; a failure sends onError instead of onStopped.
            callback.onStopped();
        } catch (Exception e) {
            synchronized (this) {
                // A failing old session must not clear the running flag of a newer session that
                // has already started.
                if (session == mSession) {
                    mRunning = false;
                }
            }
            callback.onError("录音失败(" + e.getMessage() + ")");
        } finally {
            if (recorder != null) {
                recorder.release();
            }
            if (wav != null) {
                try {
                    wav.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static byte[] wavHeader(int dataSize) {
        byte[] h = new byte[44];
        System.arraycopy("RIFF".getBytes(), 0, h, 0, 4);
        // The RIFF size is the data plus the 36 header bytes after this field; one second of
        // audio, 32000 bytes, gives 32036.
        putInt(h, 4, 36 + dataSize);
        System.arraycopy("WAVEfmt ".getBytes(), 0, h, 8, 8);
        putInt(h, 16, 16);
        // Two 16-bit fields packed little-endian: the format code 1 for PCM, then the channel
        // count.
        putInt(h, 20, 1 | CHANNELS << 16);
        putInt(h, 24, FREQUENCY);
        // Byte rate 16000 × 1 × 2 = 32000; the next field packs block align 2 and 16 bits per
        // sample.
        putInt(h, 28, FREQUENCY * CHANNELS * 2);
        putInt(h, 32, CHANNELS * 2 | 16 << 16);
        System.arraycopy("data".getBytes(), 0, h, 36, 4);
        putInt(h, 40, dataSize);
        return h;
    }

    /**
     * Writes v little-endian, lowest byte first.
     */
    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
