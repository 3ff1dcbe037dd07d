// Stand-in for the SingSound SDK's SingEngine (obfuscated com.xs.a_2), proprietary: keeps the configuration and the PCM
// the app feeds, reports its volume, and on stop scores it with the shared speech.EvalScorer against the request's
// reference text into the SingSound result JSON (SingsoundJsonParser). The "cloud" copy of the audio is kept as a WAV
// file under filesDir/singsound/ (named .mp3 like the cloud's, no MP3 encoder here); nothing goes over the network.
package com.xs;

import android.content.Context;

import com.constraint.CoreProvideTypeEnum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import speech.EvalScorer;

public class a_2 extends BaseSingEngine {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private JSONObject initCfg;
    private JSONObject startCfg;
    private boolean started;

    private a_2(Context context) {
        super(context);
    }

    /** newInstance(Context) */
    public static a_2 c(Context context) {
        return new a_2(context);
    }

    /** setListener(ResultListener) */
    public void a(c listener) {
        this.listener = listener;
    }

    /** setServerType(CoreProvideTypeEnum) */
    public void a(CoreProvideTypeEnum type) {
        coreProvideType = type.getValue();
    }

    /** An engine option (0L here); nothing in this stand-in depends on it. */
    public void a(long value) {
    }

    /** Log level (4L here); this stand-in logs nothing. */
    public void b(long level) {
    }

    /** An engine switch (false here); nothing in this stand-in depends on it. */
    public void a(boolean enabled) {
    }

    /** setOpenVad(boolean, vadResource) */
    public void a(boolean vad, String vadResource) {
        vadEnabled = vad;
    }

    /** buildInitJson(appKey, secretKey) */
    public JSONObject a(String appKey, String secretKey) throws JSONException {
        return new JSONObject().put("appKey", appKey).put("secretKey", secretKey)
                .put("coreProvideType", coreProvideType).put("vadEnable", vadEnabled);
    }

    /** setNewCfg(JSONObject) */
    public void a(JSONObject cfg) {
        initCfg = cfg;
    }

    /** Called before e(); nothing to prepare here. */
    public void b() {
    }

    /** createEngine(): the engine is ready at once. */
    public void e() {
        engineHandle = NEXT_HANDLE.getAndIncrement();
        if (listener != null) listener.onReady();
    }

    /** buildStartJson(userId, request): 16 kHz mono 16-bit PCM fed by the app. */
    public JSONObject a(String userId, JSONObject request) throws JSONException {
        JSONObject audio = new JSONObject().put("audioType", "pcm").put("sampleRate", 16000)
                .put("channel", 1).put("sampleBytes", 2);
        return new JSONObject().put("app", new JSONObject().put("userId", userId))
                .put("audio", audio).put("request", request);
    }

    /** setStartCfg(JSONObject) */
    public void b(JSONObject cfg) {
        startCfg = cfg;
    }

    /** start() */
    public synchronized void g() {
        pcm.reset();
        started = true;
        if (listener != null) listener.onBegin();
    }

    /** Feeds PCM. */
    public synchronized void a(byte[] data, int size) {
        if (started) {
            pcm.write(data, 0, size);
            notifySoundIntensity(EvalScorer.volume(data, size));
        }
    }

    /** stop(): the result is worked out off the caller's thread. */
    public void h() {
        final JSONObject cfg;
        final byte[] audio;
        synchronized (this) {
            if (!started) return;
            started = false;
            cfg = startCfg;
            audio = pcm.toByteArray();
        }
        stopRecord();
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    result = evaluate(cfg, audio);
                } catch (Exception e) {
                    result = "{\"errId\":60001,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
                }
                onResult(result);
            }
        });
    }

    /** cancel() */
    public synchronized void i() {
        started = false;
        pcm.reset();
    }

    @Override
    protected void onResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            if (json.has("errId")) {
                recordError(result);
                dispatchError(result);
            } else {
                dispatchResult(json);
                notifyStatus(0, "success");
            }
        } catch (JSONException e) {
            notifyStatus(70001, "server result string error");
        }
    }

    /** The result JSON for one session: the PCM scored against the reference text (each lm answer; the best counts). */
    String evaluate(JSONObject startCfg, byte[] audio) throws JSONException {
        JSONObject request = startCfg.getJSONObject("request");
        String coreType = request.optString("coreType");
        JSONArray lm = request.optJSONArray("lm");
        List<String> refs = new ArrayList<>();
        for (int i = 0; lm != null && i < lm.length(); i++) refs.add(lm.getJSONObject(i).optString("text"));
        if (refs.isEmpty()) refs.add(request.optString("refText"));
        float adjust = new float[]{1.35f, 0.95f, 1.35f, 0.7f, 1.75f}[Math.max(0, Math.min(4, request.optInt("typeThres", 2)))];
        EvalScorer.Result r = null;
        String ref = "";
        for (String text : refs) {
            EvalScorer.Result s = EvalScorer.score(audio, text, coreType, adjust);
            if (r == null || s.overall > r.overall) {
                r = s;
                ref = text;
            }
        }
        JSONArray details = new JSONArray();
        if (lm == null && "en.pred.score".equals(coreType)) {
            int w = 0;
            for (String snt : ref.trim().split("(?<=[.!?])\\s+")) {
                JSONArray words = new JSONArray();
                for (int n = EvalScorer.words(snt).size(); n > 0 && w < r.words.size(); n--, w++) {
                    words.put(new JSONObject().put("char", r.words.get(w).text).put("score", r.words.get(w).score));
                }
                details.put(new JSONObject().put("text", snt).put("snt_details", words));
            }
        } else if (lm == null) {
            for (EvalScorer.Word word : r.words) {
                JSONObject item = new JSONObject().put("char", word.text).put("score", word.score);
                if ("en.word.score".equals(coreType)) {
                    JSONArray phones = new JSONArray();
                    for (String p : EvalScorer.phones(word.text)) phones.put(new JSONObject().put("char", p).put("score", word.score));
                    item.put("phone", phones);
                }
                details.put(item);
            }
        }
        String id = String.format("%08x%08x", Arrays.hashCode(audio), ref.hashCode());
        String path = EvalScorer.saveWav(new File(context.getFilesDir(), "singsound/" + id + ".mp3"), audio);
        JSONObject result = new JSONObject().put("overall", r.overall).put("pron", r.pronunciation)
                .put("integrity", r.integrity).put("fluency", r.fluency).put("delaytime", r.beginMs)
                .put("wavetime", r.endMs - r.beginMs).put("details", details);
        return new JSONObject().put("recordId", id).put("audioUrl", path.replaceAll("\\.mp3$", "")).put("refText", ref)
                .put("params", startCfg).put("result", result).toString();
    }
}
