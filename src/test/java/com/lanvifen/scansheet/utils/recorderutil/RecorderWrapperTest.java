/*
 * Records synthetic speech through RecorderWrapper and the engine factory under Robolectric, then
 * checks the result each engine gives and the answer built from it for the page. Mic feeds the
 * AudioRecord shadow from a clip that speech() makes. run pumps the main looper's fake time while
 * the engines work on their own threads. record drives one start, capture, stop and result, and
 * checks the WAV file. Each test picks an engine by a setting number, or takes it from the factory
 * directly, and reads the result through answer.
 */
package com.lanvifen.scansheet.utils.recorderutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.lanvifen.engine.RecordEngine;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordListener;
import com.lanvifen.engine.RecordResult;
import com.lanvifen.engine.chivox.ChivoxEngine;
import com.lanvifen.http.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;

/** RecorderWrapper with the server's engine setting: microphone (AudioRecord shadow) → engine stand-in → page answer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecorderWrapperTest {
    /**
     * The reference sentence has four words, which is why four word results are expected.
     */
    private static final String TEXT = "Nice to meet you.";
    private Application app;
    /**
     * One listener serves all calls, and record clears its result and started flag after each use.
     */
    private final Listener listener = new Listener();
    private Mic mic;

    static class Listener implements RecordListener {
        /**
         * These are volatile because engine threads write them while the test thread polls them.
         */
        volatile RecordResult result;
        volatile String file, error;
        volatile boolean started;

        public void onPrepared(RecordEngineFactory.RecordEngineType from, long timeBegin) { }
        public void onStartRecord() { started = true; }
        public void onVolume(int volume) { }
        public void onStartEvaluate(String filePath, boolean isPath) { }
        public void onUploadFinished(RecordResult result, String id, long timeUploaded, long timeFinished) { }
        public void onResult(RecordResult result, String filePath, String reason, String log, int type) {
            this.file = filePath;
            this.result = result;
        }
        public void onError(String errName, int errCode, RecordEngineFactory.RecordEngineType from, int type) {
            // Stored as code then name; any non-null value fails the waits and asserts in record.
            error = errCode + " " + errName;
        }
    }

    /** Microphone: the clip, then room noise; 100 ms of sound every 10 ms of real time. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        final byte[] clip;
        /**
         * A fixed seed keeps the noise the same on every run.
         */
        final Random noise = new Random(5);
        /**
         * Volatile, since the test thread polls it to know when the whole clip has been read.
         */
        volatile int pos;

        Mic(byte[] clip) {
            this.clip = clip;
        }

        @Override
        public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
            try {
                // Sleeps len/320 ms: at 16 kHz and two bytes a sample, a 3200-byte read holds 100
                // ms of sound and sleeps 10 ms.
                Thread.sleep(Math.max(1, len / 320));
            } catch (InterruptedException e) {
                // An interrupt returns no bytes.
                return 0;
            }
            // Fills whole 16-bit samples only, so with an odd len the last byte of buf is left as
            // it was.
            for (int i = 0; i + 1 < len; i += 2, pos += 2) {
                // Little-endian: the low byte is read unsigned and the high byte signed. Once the
                // clip runs out, noise from -3 to 3 follows.
                int s = pos + 1 < clip.length ? (clip[pos] & 0xFF) | (clip[pos + 1] << 8) : noise.nextInt(7) - 3;
                buf[off + i] = (byte) s;
                buf[off + i + 1] = (byte) (s >> 8);
            }
            return len;
        }
    }

    /** "Nice to meet you": room noise, 5 syllables (2+1+1+1) of a 150-250 Hz voice with a syllable envelope, noise. */
    static byte[] speech() {
        Random noise = new Random(3);
        int[] syllables = {2, 1, 1, 1};
        // Three seconds of 16-bit mono at 16 kHz: 96 000 bytes.
        byte[] pcm = new byte[16000 * 2 * 3];
        // Speech starts after 0.4 s, at sample 6400.
        int n = (int) (0.4 * 16000);
        double phase = 0;
        for (int word : syllables) {
            // Each syllable is followed by 960 samples of silence (0.06 s).
            for (int k = 0; k < word; k++, n += 16000 * 6 / 100) {
                // Each syllable is 3520 samples; the whole pattern, gaps included, ends at sample
                // 35 200, inside the 48 000 the buffer holds.
                int len = (int) (0.22 * 16000);
                for (int i = 0; i < len; i++, n++) {
                    // The envelope rises from 0 to 1 and falls back over each syllable, and the
                    // pitch wanders between 150 and 250 Hz.
                    double env = Math.sin(Math.PI * i / len), f0 = 200 + 50 * Math.sin(Math.PI * (i + n) / 16000.0);
                    // The phase carries on across syllables, so the pitch changes without jumps.
                    phase += 2 * Math.PI * f0 / 16000;
                    // Harmonics of weight 1, 0.5 and 0.25 sum to at most 1.75, so dividing by 1.75
                    // keeps the peak at 8000.
                    double s = 8000 * env * (Math.sin(phase) + 0.5 * Math.sin(2 * phase) + 0.25 * Math.sin(3 * phase)) / 1.75;
                    // Stored little-endian, low byte first.
                    pcm[2 * n] = (byte) (int) s;
                    pcm[2 * n + 1] = (byte) ((int) s >> 8);
                }
            }
            // Adds a further 0.1 s of silence between words.
            n += 16000 / 10;
        }
        for (int i = 0; i < pcm.length / 2; i++) {
            // Reads each sample back as signed and adds noise from -3 to 3 to silence and voice
            // alike; the largest value, 8003, still fits 16 bits.
            int s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8)) + noise.nextInt(7) - 3;
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Recording needs this permission granted on the test application.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // Removes the Mic so the next test starts without one.
        ShadowAudioRecord.clearSource();
    }

    /** Lets the main looper's fake time run in small steps (the engines' 10 s result timeout stays far) until done. */
    private static void run(long maxMs, Callable<Boolean> done) throws Exception {
        // Each step moves fake time by 10 ms and sleeps 10 ms of real time so the engine threads
        // can run. There are at most maxMs / 10 steps, and running out is not an error here.
        for (long t = 0; t < maxMs && !done.call(); t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A last idle runs whatever the final step posted; callers then make their own asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecorderWrapper wrapper(int setting) throws Exception {
        SoundEngineCfgEntity cfg = new SoundEngineCfgEntity();
        cfg.whichSDK = new SoundEngineCfgEntity.SoundEngineSetting();
        // All four question kinds get the same setting, so the sentence question uses the chosen
        // engine.
        cfg.whichSDK.word = cfg.whichSDK.sentence = cfg.whichSDK.paragraph = cfg.whichSDK.multiAnswer = setting;
        final RecorderWrapper wrapper = new RecorderWrapper(app, cfg, "student-1", 1.6f);
        wrapper.setListener(listener);
        // Engine creation finishes later, so this waits up to 5 s for instance 0.
        run(5000, () -> wrapper.getEngineInstance(0) != null);
        assertNotNull("engine not ready", wrapper.getEngineInstance(0));
        return wrapper;
    }

    /** Records the mic's clip as the sentence question, stops, and returns the engine's result. */
    private RecordResult record(RecorderWrapper wrapper, byte[] clip, String name) throws Exception {
        mic = new Mic(clip);
        ShadowAudioRecord.setSource(mic);
        String path = new File(app.getFilesDir(), name).getPath();
        wrapper.startRecord(TEXT, path, 0, 6);
        // Waits until Mic has served the whole clip, so the engine has heard all of the speech.
        run(8000, () -> mic.pos >= clip.length || listener.error != null);
        assertNull(listener.error);
        assertTrue(listener.started);
        // The stop is handled on the main looper, which the next run keeps pumping.
        wrapper.stopRecord(new Handler(Looper.getMainLooper()));
        run(5000, () -> listener.result != null || listener.error != null);
        assertNull(listener.error);
        assertNotNull("no result", listener.result);
        // The result names the same path that was asked for.
        assertEquals(path, listener.file);
        RandomAccessFile wav = new RandomAccessFile(path, "r");
        byte[] header = new byte[44];
        wav.readFully(header);
        assertEquals("RIFF", new String(header, 0, 4));
        // The WAV must hold a 44-byte header and at least half of the clip, which leaves room for
        // lost audio.
        assertTrue("recorded " + wav.length(), wav.length() >= 44 + clip.length / 2);
        wav.close();
        RecordResult result = listener.result;
        // Reset so that the next record call waits for a new result.
        listener.result = null;
        listener.started = false;
        return result;
    }

    /** The answer the H5 page gets (endRecordCb data). */
    private static JSONObject answer(RecordResult result) throws Exception {
        // Builds the page answer for question "q-7" and turns it into JSON through JsonUtils, in
        // the form the page receives it.
        return new JSONObject(JsonUtils.toJson(ExamUtils.getSubmitSingle("q-7", result)));
    }

    @Test
    public void singSoundScoresTheRecordedSentenceForThePage() throws Exception {
        // Setting 0 gives the kSingSound engine, as the result's from field shows.
        RecorderWrapper wrapper = wrapper(0);
        RecordResult r = record(wrapper, speech(), "sent.wav");

        assertEquals(RecordEngineFactory.RecordEngineType.kSingSound, r.from);
        assertEquals(4, r.words.size());
        assertEquals("meet", r.words.get(2).text);
        assertTrue(new File(r.audioUrl).isFile());

        JSONObject page = answer(r);
        assertEquals("singsound", page.getString("_from"));
        assertEquals("q-7", page.getString("model_id"));
        // The page gets the score as text and the fluency as a number.
        assertEquals(String.valueOf(r.score), page.getString("score"));
        assertEquals(r.id, page.getString("recordId"));
        assertEquals(r.fluency, page.getInt("fluency"));
        JSONArray details = page.getJSONArray("details");
        assertEquals(4, details.length());
        assertEquals("nice", details.getJSONObject(0).getString("text").toLowerCase());
        assertTrue(Integer.parseInt(details.getJSONObject(3).getString("score")) > 0);
    }

    @Test
    public void skegnScoresTheRecordedSentenceForThePage() throws Exception {
        RecorderWrapper wrapper = wrapper(30);
        // Setting 30 chooses kSkegn.
        assertEquals(RecordEngineFactory.RecordEngineType.kSkegn, wrapper.getEngineType(0));
        RecordResult r = record(wrapper, speech(), "skegn.wav");

        assertEquals(RecordEngineFactory.RecordEngineType.kSkegn, r.from);
        assertEquals(4, r.words.size());
        assertEquals("you", r.words.get(3).text.toLowerCase());

        JSONObject page = answer(r);
        assertEquals("skegn", page.getString("_from"));
        assertEquals(String.valueOf(r.score), page.getString("score"));
        assertEquals(r.pronunciation, page.getInt("pronunciation"));
        assertEquals(4, page.getJSONArray("details").length());
    }

    @Test
    public void skegnOfflineRecordingReachesThePageWithItsScoreAndLeavesItsMp3() throws Exception {
        // Setting 31 records offline with Skegn, and its result id starts with offlineSpeech.
        RecorderWrapper wrapper = wrapper(31);
        RecordResult r = record(wrapper, speech(), "skegn-offline.wav");

        JSONObject page = answer(r);
        assertEquals("skegn", page.getString("_from"));
        assertEquals(String.valueOf(r.score), page.getString("score"));
        assertTrue(r.id, r.id.startsWith("offlineSpeech"));
        assertEquals(r.id, page.getString("recordId"));
        File mp3 = new File(app.getFilesDir(), "skegn-offline.wav.mp3");
        // The MP3 is written later, at the WAV's path plus .mp3; this waits until its first four
        // bytes, the frame header, exist.
        run(10000, () -> mp3.length() >= 4);
        int frame = ByteBuffer.wrap(Files.readAllBytes(mp3.toPath())).getInt(); // MPEG 2.5 layer III, 8000 Hz, mono: as SkegnEngine asks
        // Masking off the protection bit leaves the sync bits, version 00 for MPEG 2.5 and layer
        // bits 01 for layer III: 0xFFE2.
        assertEquals(0xFFE2, frame >>> 16 & 0xFFFE);
        // Bits 10-11 are the sample rate index, and 2 under MPEG 2.5 means 8000 Hz.
        assertEquals(2, frame >>> 10 & 3);
        // Bits 6-7 are the channel mode, and 3 means mono.
        assertEquals(3, frame >>> 6 & 3);
    }

    @Test
    public void chivoxFromTheFactoryEvaluatesARecording() throws Exception {
        // Built straight from the factory, without RecorderWrapper or a setting.
        RecordEngine engine = RecordEngineFactory.create(RecordEngineFactory.RecordEngineType.kChivox, app, 1.6f,
                "CHIVOX_APP_KEY:CHIVOX_SECRET_KEY", "student-1", true, listener);
        assertTrue(engine instanceof ChivoxEngine);
        // Waits up to 5 s for the engine to be ready, without asserting on it.
        run(5000, engine::isReady);
        mic = new Mic(speech());
        ShadowAudioRecord.setSource(mic);
        String path = new File(app.getFilesDir(), "chivox.wav").getPath();
        // CHIVOX_SENTENCE selects the sentence question; the same path check as in record follows.
        engine.startRecord(TEXT, path, RecordEngine.CHIVOX_SENTENCE, 0);
        run(8000, () -> mic.pos >= mic.clip.length || listener.error != null);
        engine.stopRecord(new Handler(Looper.getMainLooper()));
        run(5000, () -> listener.result != null || listener.error != null);

        assertNull(listener.error);
        assertEquals(path, listener.file);
        assertEquals(RecordEngineFactory.RecordEngineType.kChivox, listener.result.from);
        JSONObject page = answer(listener.result);
        assertEquals("chivox", page.getString("_from"));
        assertEquals(String.valueOf(listener.result.score), page.getString("score"));
        assertEquals(4, page.getJSONArray("details").length());
    }
}
