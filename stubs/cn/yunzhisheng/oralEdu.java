// Stand-in for Unisound's offline oral evaluation core (cn.yunzhisheng.oralEdu), proprietary JNI: keeps the session's
// mode, text and PCM; stop() scores the PCM against each reference line with the shared stand-in scorer
// (speech.EvalScorer) and makes the engine's result JSON (lines[], words[] with 0..10 word scores).
package cn.yunzhisheng;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import speech.EvalScorer;

public class oralEdu {
    private static final int ERR_NO_RESULT = -1;
    private static final int ERR_NO_SESSION = -2;
    private static final int ERR_NO_DATA = -4;
    private static final int ERR_TEXT_EMPTY = -8;
    private static String mode;
    private static String text;
    private static ByteArrayOutputStream pcm;
    private static String result;

    public static synchronized int start(String mode, String text, String workingDir) {
        result = null;
        pcm = null;
        if (references(text).isEmpty()) return ERR_TEXT_EMPTY;
        oralEdu.mode = mode;
        oralEdu.text = text;
        pcm = new ByteArrayOutputStream();
        return 0;
    }

    public static synchronized int recognize(byte[] data, int size) {
        if (pcm == null) return ERR_NO_SESSION;
        if (data == null) return ERR_NO_DATA;
        pcm.write(data, 0, size);
        return 0;
    }

    public static synchronized int stop() {
        if (pcm == null) return ERR_NO_SESSION;
        result = evaluate(mode, text, pcm.toByteArray());
        pcm = null;
        return result == null ? ERR_NO_RESULT : 0;
    }

    public static synchronized String getResult() {
        return result;
    }

    public static IOralEvalSDK.OfflineSDKError getError(int code) {
        if (code >= 0) return IOralEvalSDK.OfflineSDKError.NOERROR;
        switch (code) {
            case ERR_NO_SESSION: return IOralEvalSDK.OfflineSDKError.WRONG_STATE;
            case ERR_NO_DATA: return IOralEvalSDK.OfflineSDKError.WRONG_DATA;
            case ERR_TEXT_EMPTY: return IOralEvalSDK.OfflineSDKError.TEXT_EMPTY;
            default: return IOralEvalSDK.OfflineSDKError.UNKNOWN;
        }
    }

    /** The result JSON for one session (mode, reference text, 16-bit PCM), or null: the only place a result is made. */
    static String evaluate(String mode, String text, byte[] pcm) {
        try {
            JSONArray lines = new JSONArray();
            for (String ref : references(text)) {
                EvalScorer.Result r = EvalScorer.score(pcm, ref, mode);
                JSONArray words = new JSONArray();
                for (EvalScorer.Word w : r.words) {
                    words.put(new JSONObject().put("text", w.text).put("type", w.score > 0 ? 2 : 1).put("score", w.score / 10.0));
                }
                lines.put(new JSONObject().put("sample", ref).put("usertext", "")
                        .put("begin", r.beginMs / 1000.0).put("end", r.endMs / 1000.0)
                        .put("score", r.overall).put("fluency", r.fluency).put("integrity", r.integrity)
                        .put("pronunciation", r.pronunciation).put("words", words));
            }
            return new JSONObject().put("version", "stand-in").put("lines", lines).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** The reference lines: plain text, or the app's JSON text (DisplayText, or the lines of an "#enumerate" Grammar). */
    static List<String> references(String text) {
        List<String> out = new ArrayList<>();
        String t = text == null ? "" : text.trim();
        if (t.startsWith("{")) {
            try {
                JSONObject o = new JSONObject(t);
                String grammar = o.optString("Grammar", "");
                if (grammar.trim().length() > 0) {
                    for (String line : grammar.split("\n")) {
                        if (!line.startsWith("#") && !EvalScorer.words(line).isEmpty()) out.add(line.trim());
                    }
                    return out;
                }
                t = o.optString("DisplayText", "");
            } catch (JSONException e) {
                // plain text starting with '{'
            }
        }
        if (!EvalScorer.words(t).isEmpty()) out.add(t);
        return out;
    }
}
