package com.lanvifen.engine.altemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.lanvifen.engine.RecordEngine;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordListener;
import com.lanvifen.engine.RecordResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/** AltemexEngine from the factory, through the sep15 SDK's offline path (no network), on a fed microphone. */
@RunWith(RobolectricTestRunner.class)
public class AltemexEngineTest {
    private Application app;
    private final Listener listener = new Listener();

    static class Listener implements RecordListener {
        volatile boolean started;
        volatile int volumes;
        volatile RecordResult result;
        volatile String file, reason;
        volatile String error;
        volatile int errorCode;

        public void onPrepared(RecordEngineFactory.RecordEngineType from, long timeBegin) { }
        public void onStartRecord() { started = true; }
        public void onVolume(int volume) { volumes++; }
        public void onStartEvaluate(String filePath, boolean isPath) { }
        public void onUploadFinished(RecordResult result, String id, long timeUploaded, long timeFinished) { }
        public void onResult(RecordResult result, String filePath, String reason, String log, int type) {
            this.file = filePath;
            this.reason = reason;
            this.result = result;
        }
        public void onError(String errName, int errCode, RecordEngineFactory.RecordEngineType from, int type) {
            errorCode = errCode;
            error = errName;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With no active network the SDK takes its offline path, so no evaluation server is
        // needed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final byte[] pcm = speech();
        // A fixed seed keeps the low noise after the speech the same on every run.
        final Random noise = new Random(7);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int pos;

            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                // Each step writes one 16-bit little-endian sample as two bytes. pos persists
                // across reads, so the speech plays once and noise follows it.
                for (int i = 0; i < len; i += 2, pos += 2) {
                    // The low byte is masked so it is not sign-extended, and the high byte carries
                    // the sign. Once the speech runs out, samples are noise from -3 to 3.
                    int s = pos + 1 < pcm.length ? (pcm[pos] & 0xFF) | (pcm[pos + 1] << 8) : noise.nextInt(7) - 3;
                    buf[off + i] = (byte) s;
                    buf[off + i + 1] = (byte) (s >> 8);
                }
                // Every read is filled in full, so the recorder never sees a short read.
                return len;
            }
        });
    }

    /** "Nice to meet you": 0.4 s room noise, 4 syllables of a 200 Hz voice rising and falling, room noise after. */
    private static byte[] speech() {
        Random noise = new Random(3);
        // 16000 samples/s × 2 bytes × 3 s = 96000 bytes.
        byte[] pcm = new byte[16000 * 2 * 3];
        for (int n = 0; n < pcm.length / 2; n++) {
            double t = n / 16000.0, s = noise.nextInt(7) - 3;
            // Java's % keeps the sign, so this is negative before 0.4 s. The t >= 0.4 test below
            // excludes those samples.
            double inWord = (t - 0.4) % 0.32;
            // Four 0.32 s slots run from 0.4 s to 1.68 s. Each is voiced for 0.24 s, leaving a
            // 0.08 s gap.
            if (t >= 0.4 && t < 0.4 + 4 * 0.32 && inWord < 0.24) {
                double env = Math.sin(Math.PI * inWord / 0.24);
                // The two sines peak at no more than 1.4 together. Dividing by 1.4 keeps the peak
                // near 9000, well inside 16-bit range.
                s += 9000 * env * env * (Math.sin(2 * Math.PI * 200 * t) + 0.4 * Math.sin(2 * Math.PI * 400 * t)) / 1.4;
            }
            // These lines write the low byte, then the high byte, in little-endian order.
            pcm[2 * n] = (byte) (int) s;
            pcm[2 * n + 1] = (byte) ((int) s >> 8);
        }
        return pcm;
    }

    private RecordEngine engine() {
        RecordEngine engine = RecordEngineFactory.create(RecordEngineFactory.RecordEngineType.kAltemex, app, 1.0f, "A",
                "student-1", false, listener);
        assertTrue(engine instanceof AltemexEngine);
        return engine;
    }

    /** Lets fake time run no faster than real time (the SDK's handlers wait on it) until done, 30 s at most. */
    private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // On timeout this returns without failing; the assertions after the call report it. Each
        // turn moves fake time 10 ms and sleeps 10 ms of real time.
        long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!done.call() && System.nanoTime() < until) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Runs whatever the last turn posted.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void recordedSpeechIsEvaluatedOffline() throws Exception {
        RecordEngine engine = engine();
        File record = new File(app.getFilesDir(), "nice.pcm");
        engine.startRecord("Nice to meet you.", record.getPath(), RecordEngine.CHIVOX_SENTENCE, 0);
        // 16000 × 2 × 22 / 10 = 70400 bytes is 2.2 s, past the end of the speech at 1.68 s.
        waitFor(() -> record.length() >= 16000 * 2 * 22 / 10);
        assertTrue(listener.started);
        assertTrue(engine.isRecording());
        engine.stopRecord(new Handler(Looper.getMainLooper()));
        waitFor(() -> listener.result != null || listener.error != null);

        assertNull(listener.error);
        RecordResult r = listener.result;
        assertNotNull(r);
        assertEquals("UserAction", listener.reason);
        assertEquals(record.getPath(), listener.file);
        // 64000 bytes is 2 s of audio.
        assertTrue(record.length() > 16000 * 2 * 2);
        assertTrue(listener.volumes > 5);
        assertEquals("Nice to meet you.", r.refText.get(0));
        assertEquals(4, r.words.size());
        assertEquals("meet", r.words.get(2).text);
    }

    @Test
    public void textWithoutWordsEndsInTheSdkError() throws Exception {
        RecordEngine engine = engine();
        // The text holds only punctuation, so there is no word to score.
        engine.startRecord("…?!", new File(app.getFilesDir(), "none.pcm").getPath(), RecordEngine.CHIVOX_SENTENCE, 0);
        waitFor(() -> listener.error != null);

        assertNull(listener.result);
        assertEquals(-3004, listener.errorCode);
        assertTrue(listener.error, listener.error.startsWith("TEXT EMPTY"));
        assertFalse(engine.isRecording());
    }
}
