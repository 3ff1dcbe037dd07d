/*
 * Converts the scoring engine's JSON result into a RecordResult. Header fields and the reference
 * text come first, then the overall scores. For types below 5 a per-word breakdown follows,
 * located within the reference text, and for type 2 also the phoneme scores of the first word. A
 * JSONException is printed, and whatever was filled before it is returned rather than thrown.
 */
package com.lanvifen.engine.chivox;

import android.text.TextUtils;

import com.lanvifen.engine.MarkedText.Sentence;
import com.lanvifen.engine.PhoneticSymbols;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordResult;
import com.lanvifen.engine.RecordResult.WordResult;
import com.lanvifen.util.TextConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chivox result: {recordId, audioUrl, errId, error, params:{request:{refText}}, result:{overall, pron, integrity,
 * fluency | fluency:{overall}, wavetime, details:[{char, score, start, end, phone:[{char, score}]}]}}; times in ms.
 */
public class ChivoxJsonParser {

    public static RecordResult parse(String json, String phonetic, int type, List<Sentence> sentences) {
        RecordResult result = new RecordResult();
        result.from = RecordEngineFactory.RecordEngineType.kChivox;
        result._from = TextConverter.engineName(result.from);
        try {
            JSONObject root = new JSONObject(json);
            result.id = root.optString("recordId");
            String audioUrl = root.optString("audioUrl");
            if (audioUrl.length() > 0) {
                // The reported URL has no extension, so ".mp3" is appended. An absent URL leaves
                // audioUrl at its default.
                result.audioUrl = audioUrl + ".mp3";
            }
            result.errorId = root.optInt("errId");
            result.error = root.optString("error");
            // For types below 5 the caller's first sentence wins over the request echoed in
            // params. Otherwise every reference text found in params is collected.
            if (sentences != null && sentences.size() > 0 && !TextUtils.isEmpty(sentences.get(0).text) && type < 5) {
                result.refText.add(sentences.get(0).text);
            } else {
                addRefText(result.refText, root.optJSONObject("params"));
            }
            JSONObject res = root.optJSONObject("result");
            if (res == null) {
                return result;
            }
            // -1 marks a missing score, so it can be told apart from a real 0.
            result.score = res.optInt("overall", -1);
            result.pronunciation = res.optInt("pron", -1);
            result.integrity = res.optInt("integrity", -1);
            JSONObject fluency = res.optJSONObject("fluency");
            // Fluency arrives either as an object with its own overall or as a plain number; both
            // shapes are read.
            result.fluency = fluency != null ? fluency.optInt("overall", -1) : res.optInt("fluency", -1);
            // The total audio length is only a fallback end time. The loop below overwrites it
            // with the end of the last word.
            result.end = res.optInt("wavetime");
            JSONArray details = res.optJSONArray("details");
            // Types 5 and above keep only the overall scores and get no word list.
            if (type >= 5 || details == null) {
                return result;
            }
            // Words are searched in a lowercased copy, so matching ignores case while offsets
            // still index the original reference text.
            String lowerText = result.refText.isEmpty() ? "" : result.refText.get(0).toLowerCase();
            result.words = new ArrayList<>();
            result.errChars = new ArrayList<>();
            int offset = 0;
            for (int i = 0; i < details.length(); ++i) {
                JSONObject item = details.getJSONObject(i);
                WordResult word = result.allocWordResult();
                word.text = item.optString("char");
                word.score = item.optInt("score");
                // Each search starts where the previous word ended, so repeated words map to
                // successive occurrences: in "go to go" the second "go" is found at 6, not 0. A
                // word that is not found gets -1 from indexOf, clamped to 0, and the next search
                // starts at its length.
                word.fragment.start = Math.max(0, lowerText.indexOf(word.text.toLowerCase(), offset));
                word.fragment.end = word.fragment.start + word.text.length();
                offset = word.fragment.end;
                if (i == 0) {
                    result.begin = item.optInt("start");
                }
                result.end = item.optInt("end");
                // Words scoring below 60 are also listed as error spans, and each span is the same
                // fragment object the word holds.
                if (word.score < 60) {
                    result.errChars.add(word.fragment);
                }
                result.words.add(word);
            }
            // Only type 2 reads phonemes, and only those of the first detail entry.
            JSONArray phones = type == 2 && details.length() > 0 ? details.getJSONObject(0).optJSONArray("phone") : null;
            if (phones != null) {
                result.symbols = new ArrayList<>();
                for (int i = 0; i < phones.length(); ++i) {
                    JSONObject phone = phones.getJSONObject(i);
                    String key = phone.optString("char");
                    // Each phoneme key is looked up in PhoneticSymbols.phoneticMap for its symbol
                    // and stored together with the raw key and its score.
                    result.symbols.add(result.allocSymbols((String) PhoneticSymbols.phoneticMap.get(key), key, phone.optInt("score")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * refText may be a plain string or an object whose lm is either a string or an array of {text}
     * items. Non-empty texts are added in order; any other shape adds nothing.
     */
    private static void addRefText(ArrayList<String> refText, JSONObject params) {
        JSONObject request = params == null ? null : params.optJSONObject("request");
        Object ref = request == null ? null : request.opt("refText");
        if (ref instanceof JSONObject) {
            ref = ((JSONObject) ref).opt("lm");
        }
        if (ref instanceof JSONArray) {
            JSONArray lm = (JSONArray) ref;
            for (int i = 0; i < lm.length(); ++i) {
                JSONObject item = lm.optJSONObject(i);
                if (item != null && !TextUtils.isEmpty(item.optString("text"))) {
                    refText.add(item.optString("text"));
                }
            }
        } else if (ref instanceof String && !TextUtils.isEmpty((String) ref)) {
            refText.add((String) ref);
        }
    }
}
