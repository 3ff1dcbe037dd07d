// Stand-in for the Chivox speech evaluation engine (com.chivox.AIEngine), proprietary JNI: keeps each session's request and
// PCM, and on stop scores the PCM with the shared speech.EvalScorer against the request's refText into the Chivox result
// JSON (ChivoxJsonParser), from a worker thread. With attachAudioUrl the "cloud" copy of the audio is a WAV file under
// filesDir/chivox/ (named .mp3, no MP3 encoder here); nothing goes over the network.
package com.chivox;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import speech.EvalScorer;

public class AIEngine {
    public static final int AIENGINE_MESSAGE_TYPE_JSON = 1;
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Map<Long, Session> ENGINES = new ConcurrentHashMap<>();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public interface aiengine_callback {
        int run(byte[] userData, int type, byte[] result, int size);
    }

    private static class Session {
        final String cfg;
        final Context context;
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        String param;
        byte[] id;
        aiengine_callback callback;
        boolean running;

        Session(String cfg, Context context) {
            this.cfg = cfg;
            this.context = context;
        }
    }

    public static long aiengine_new(String cfg, Context context) {
        long engine = NEXT_ID.getAndIncrement();
        ENGINES.put(engine, new Session(cfg, context));
        return engine;
    }

    public static int aiengine_start(long engine, String param, byte[] id, aiengine_callback callback, Object usrdata) {
        Session s = ENGINES.get(engine);
        if (s == null) return -1;
        synchronized (s) {
            s.param = param;
            s.id = id;
            s.callback = callback;
            s.pcm.reset();
            s.running = true;
        }
        return 0;
    }

    public static int aiengine_feed(long engine, byte[] data, int size) {
        Session s = ENGINES.get(engine);
        if (s == null) return -1;
        synchronized (s) {
            if (s.running) s.pcm.write(data, 0, size);
        }
        return 0;
    }

    public static int aiengine_stop(long engine) {
        final Session s = ENGINES.get(engine);
        if (s == null) return -1;
        final String param;
        final byte[] pcm;
        final byte[] id;
        final aiengine_callback callback;
        synchronized (s) {
            if (!s.running) return -1;
            s.running = false;
            param = s.param;
            pcm = s.pcm.toByteArray();
            id = s.id;
            callback = s.callback;
        }
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                String json;
                try {
                    json = evaluate(s.context, param, pcm);
                } catch (Exception e) {
                    json = "{\"errId\":60001,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
                }
                byte[] result = json.getBytes();
                if (callback != null) callback.run(id, AIENGINE_MESSAGE_TYPE_JSON, result, result.length);
            }
        });
        return 0;
    }

    public static int aiengine_cancel(long engine) {
        Session s = ENGINES.get(engine);
        if (s == null) return -1;
        synchronized (s) {
            s.running = false;
            s.pcm.reset();
        }
        return 0;
    }

    /** The result JSON for one session: the PCM scored against refText (each lm answer; the best counts). */
    static String evaluate(Context context, String param, byte[] pcm) throws JSONException {
        JSONObject request = new JSONObject(param).getJSONObject("request");
        String coreType = request.optString("coreType"), ref = "";
        Object refText = request.opt("refText");
        if (refText instanceof JSONObject) refText = ((JSONObject) refText).opt("lm");
        List<String> refs = new ArrayList<>();
        for (int i = 0; refText instanceof JSONArray && i < ((JSONArray) refText).length(); i++) {
            refs.add(((JSONArray) refText).getJSONObject(i).optString("text"));
        }
        if (refs.isEmpty()) refs.add(refText == null ? "" : refText.toString());
        EvalScorer.Result r = null;
        for (String text : refs) {
            EvalScorer.Result s = EvalScorer.score(pcm, text, coreType);
            if (r == null || s.overall > r.overall) {
                r = s;
                ref = text;
            }
        }
        JSONArray details = new JSONArray();
        for (int i = 0; !(refText instanceof JSONArray) && i < r.words.size(); i++) {
            EvalScorer.Word word = r.words.get(i);
            JSONObject item = new JSONObject().put("char", word.text).put("score", word.score)
                    .put("start", word.beginMs).put("end", word.endMs);
            if (coreType.startsWith("en.word.")) {
                JSONArray phones = new JSONArray();
                for (String p : EvalScorer.phones(word.text)) phones.put(new JSONObject().put("char", p).put("score", word.score));
                item.put("phone", phones);
            }
            details.put(item);
        }
        JSONObject result = new JSONObject().put("overall", r.overall).put("pron", r.pronunciation)
                .put("integrity", r.integrity).put("fluency", new JSONObject().put("overall", r.fluency))
                .put("wavetime", r.durationMs).put("details", details);
        String id = String.format("%08x%08x", Arrays.hashCode(pcm), ref.hashCode()), url = "";
        if (request.optInt("attachAudioUrl") == 1) {
            url = EvalScorer.saveWav(new File(context.getFilesDir(), "chivox/" + id + ".mp3"), pcm).replaceAll("\\.mp3$", "");
        }
        return new JSONObject().put("recordId", id).put("audioUrl", url)
                .put("params", new JSONObject().put("request", request)).put("result", result).toString();
    }
}
