// Stand-in for the Skegn speech evaluation engine (com.tt.SkEgn), proprietary JNI: keeps each session's request and PCM,
// reports {"sound_intensity":n} while fed, and on stop scores the PCM with the shared speech.EvalScorer against the
// request's refText into the Skegn result JSON (SkegnJsonParser), from a worker thread. With attachAudioUrl the "cloud"
// copy of the audio is a WAV file under filesDir/skegn/ (named .mp3, no MP3 encoder here); nothing goes over the network.
package com.tt;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import speech.EvalScorer;

public class SkEgn {
    public static final int SKEGN_MESSAGE_TYPE_JSON = 1;
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Map<Long, Session> ENGINES = new ConcurrentHashMap<>();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public interface skegn_callback {
        int run(byte[] userData, int type, byte[] result, int size);
    }

    private static class Session {
        final String cfg;
        final Context context;
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        String param;
        byte[] id;
        skegn_callback callback;
        boolean running;
        boolean intensity;

        Session(String cfg, Context context) {
            this.cfg = cfg;
            this.context = context;
        }
    }

    public static long skegn_new(String cfg, Context context) {
        long engine = NEXT_ID.getAndIncrement();
        ENGINES.put(engine, new Session(cfg, context));
        return engine;
    }

    public static int skegn_start(long engine, String param, byte[] id, skegn_callback callback, Object usrdata) {
        Session s = ENGINES.get(engine);
        if (s == null) return -1;
        synchronized (s) {
            s.param = param;
            s.id = id;
            s.callback = callback;
            s.pcm.reset();
            s.running = true;
            s.intensity = param != null && param.replace(" ", "").contains("\"soundIntensityEnable\":1");
        }
        return 0;
    }

    public static int skegn_feed(long engine, byte[] data, int size) {
        Session s = ENGINES.get(engine);
        if (s == null) return -1;
        synchronized (s) {
            if (!s.running) return -1;
            s.pcm.write(data, 0, size);
            if (s.intensity) send(s.callback, s.id, "{\"sound_intensity\":" + EvalScorer.volume(data, size) + "}");
        }
        return 0;
    }

    public static int skegn_stop(long engine) {
        final Session s = ENGINES.get(engine);
        if (s == null) return -1;
        final String param;
        final byte[] pcm;
        final byte[] id;
        final skegn_callback callback;
        synchronized (s) {
            if (!s.running) return -1;
            s.running = false;
            param = s.param;
            pcm = s.pcm.toByteArray();
            id = s.id;
            callback = s.callback;
        }
        String result;
        try {
            result = evaluate(s.context, param, pcm);
        } catch (Exception e) {
            result = "{\"errId\":60001,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        send(callback, id, result);
        return 0;
    }

    public static int skegn_cancel(long engine) {
        Session s = ENGINES.get(engine);
        if (s == null) return -1;
        synchronized (s) {
            s.running = false;
            s.pcm.reset();
        }
        return 0;
    }

    private static void send(final skegn_callback callback, final byte[] id, String json) {
        final byte[] bytes = json.getBytes();
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.run(id, SKEGN_MESSAGE_TYPE_JSON, bytes, bytes.length);
            }
        });
    }

    /** The result JSON for one session: the PCM scored against refText (each "a|b|c" alternative; the best counts). */
    static String evaluate(Context context, String param, byte[] pcm) throws JSONException {
        JSONObject request = new JSONObject(param).getJSONObject("request");
        String coreType = request.optString("coreType"), ref = "";
        EvalScorer.Result r = null;
        for (String text : request.optString("refText").split("\\|")) {
            EvalScorer.Result s = EvalScorer.score(pcm, text, coreType, 1.6f + (float) request.optDouble("slack", 0));
            if (r == null || s.overall > r.overall) {
                r = s;
                ref = text;
            }
        }
        JSONArray words = new JSONArray(), sentences = new JSONArray();
        for (EvalScorer.Word word : r.words) {
            JSONObject item = new JSONObject().put("word", word.text).put("scores", new JSONObject().put("overall", word.score));
            if ("word.eval".equals(coreType)) {
                JSONArray phonemes = new JSONArray();
                for (String p : EvalScorer.phones(word.text)) phonemes.put(new JSONObject().put("phoneme", p).put("pronunciation", word.score));
                item.put("phonemes", phonemes);
            }
            words.put(item);
        }
        int w = 0;
        for (String snt : ref.trim().split("(?<=[.!?])\\s+")) {
            JSONArray details = new JSONArray();
            for (int n = EvalScorer.words(snt).size(); n > 0 && w < r.words.size(); n--, w++) {
                details.put(new JSONObject().put("word", r.words.get(w).text).put("overall", r.words.get(w).score));
            }
            sentences.put(new JSONObject().put("sentence", snt).put("details", details));
        }
        JSONObject result = new JSONObject().put("overall", r.overall).put("pronunciation", r.pronunciation)
                .put("integrity", r.integrity).put("fluency", r.fluency).put("duration", r.durationMs / 1000.0)
                .put("words", words).put("sentences", sentences);
        String id = String.format("%08x%08x", Arrays.hashCode(pcm), ref.hashCode()), url = "";
        if (request.optInt("attachAudioUrl") == 1) {
            url = EvalScorer.saveWav(new File(context.getFilesDir(), "skegn/" + id + ".mp3"), pcm).replaceAll("\\.mp3$", "");
        }
        Object refText = "para.eval".equals(coreType) ? new JSONObject().put("lm", ref) : request.optString("refText");
        return new JSONObject().put("recordId", id).put("audioUrl", url).put("refText", refText)
                .put("result", result).toString();
    }
}
