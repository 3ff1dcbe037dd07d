/*
 * Turns the JSON text returned by the speech-scoring service into a RecordResult, choosing one of
 * four readers by question type. Every reader reads the same top-level fields (recordId, audioUrl,
 * error and errId) and then lets the nested "result" object replace the error text and code. Each
 * reader then copies the overall scores, using -1 where a score is missing. The sentence, word and
 * paragraph readers also build per-word results whose fragments point into the reference text; any
 * word scoring below 60 is also listed in errChars. A JSONException stops the reader, which then
 * returns the partly filled result instead of throwing. parse then tags the result with the engine
 * type and rewrites the error into a user-facing message.
 */
package com.lanvifen.engine.skegn;

import android.text.TextUtils;

import com.lanvifen.engine.MarkedText.Marker;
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

public class SkegnJsonParser {

    /**
     * Maps qType 0 to sentence reading, 1 to paragraph reading and 2 to word reading; any other
     * value, including negatives, is read as a multi-answer item. The sentence list is used only
     * by the sentence and paragraph readers, and refText only by the word reader.
     */
    public static RecordResult parse(String string, String refText, int qType, List<Sentence> sentences) {
        RecordResult result = null;
        switch (qType) {
            case 0: {
                result = parseSentence(string, sentences); // 句子跟读
                break;
            }
            case 1: {
                result = parseParagraph(string, sentences); // 课文跟读
                break;
            }
            case 2: {
                result = parseWord(string, refText); // 单词跟读
                break;
            }
            default: {
                result = parseMultiAnswers(string);
                break;
            }
        }
        // Each reader always returns a non-null result, so this check only matters if a branch
        // ever yields null; the error is rewritten after parsing because standardErr needs the
        // final errorId.
        if (result != null) {
            result.from = RecordEngineFactory.RecordEngineType.kSkegn;
            result._from = TextConverter.convert(result.from);

            result.error = standardErr(result.errorId, result.error);
         }

        return result;
    }

    /**
     * Only the first Sentence is used; its text takes priority over the JSON "refText" and its
     * stress and tone markers are matched against word start offsets.
     */
    private static RecordResult parseSentence(String json, List<Sentence> sentences) {
        RecordResult result = new RecordResult();
        Sentence sentence = null;
        try {
            if (sentences != null && sentences.size() > 0) {
                sentence = sentences.get(0);
            }
            JSONObject object = new JSONObject(json);

            result.id = object.optString("recordId");
            String audioUrl = object.optString("audioUrl");
            // optString returns an empty string for a missing key, so the URL is built only when a
            // value is present, by adding an http scheme prefix and an ".mp3" suffix.
            if (audioUrl.length() > 0) {
                result.audioUrl = "http://" + audioUrl + ".mp3";
            }
            String refTextTemp = object.optString("refText");
            // refTextTemp is also the text the word positions are searched in below, so a
            // non-empty sentence text decides both what is reported and how words are located.
            if (sentence != null && !TextUtils.isEmpty(sentence.text)) {
                refTextTemp = sentence.text;
                result.refText.add(sentence.text);
            } else if (!TextUtils.isEmpty(refTextTemp)) {
                result.refText.add(refTextTemp);
            }

            result.error = object.optString("error");
            result.errorId = object.optInt("errId");

            // Without a nested result, the method returns with only the id, URL, reference text
            // and top-level error filled in.
            JSONObject json_result = object.optJSONObject("result");
            if (json_result == null) {
                return result;
            }
            if (json_result.has("error_msg")) {
                result.error = json_result.optString("error_msg");
            }
            if (json_result.has("error_code")) {
                result.errorId = json_result.optInt("error_code");
            }
            result.begin = 0;
            // Duration is in seconds and end is in milliseconds: 2.35 gives 2350; a missing
            // duration gives NaN, which the int cast turns into 0.
            result.end = (int) (json_result.optDouble("duration") * 1000);
            // Fluency may be a plain number or an object holding "overall"; getInt throws for the
            // object form, which sends it to the fallback, and if neither form is present fluency
            // keeps its initial value.
            try {
                result.fluency = json_result.getInt("fluency");
            } catch (JSONException e) {
                JSONObject json_result_fluency = json_result.optJSONObject("fluency");
                if (json_result_fluency != null) {
                    result.fluency = json_result_fluency.optInt("overall", -1);
                }
            }
            result.integrity = json_result.optInt("integrity", -1);
            result.pronunciation = json_result.optInt("pronunciation", -1);
            result.score = json_result.optInt("overall", -1);

            // Sentence tone is all or nothing: a reference value of 1 with a "rise" rear_tone, or
            // 0 with anything else, gives 100, and every other pairing gives 0.
            if (sentence != null && sentence.toneMarks.size() > 0) {
                int toneRefValue = sentence.toneMarks.get(0).value;
                boolean rear_tone_rise = json_result.optString("rear_tone").equalsIgnoreCase("rise");
                if ((rear_tone_rise && toneRefValue == 1) || (!rear_tone_rise && toneRefValue == 0)) {
                    result.tone = 100;
                } else {
                    result.tone = 0;
                }
            }
            JSONArray array = json_result.optJSONArray("words");
            result.words = new ArrayList<>();
            result.errChars = new ArrayList<>();
            if (array != null) {
                int len = array.length();
                String lowerText = refTextTemp.toLowerCase();
                int offset = 0;
                for (int i = 0; i < len; ++i) {
                    JSONObject word = array.getJSONObject(i);

                    WordResult wordResult = result.allocWordResult();
                    wordResult.text = word.optString("word");
                    // A word that cannot be found falls back to start 0, and the next search then
                    // resumes just after that fallback span.
                    wordResult.fragment.start = lowerText.indexOf(wordResult.text.toLowerCase(), offset);
                    if (wordResult.fragment.start < 0) {
                        wordResult.fragment.start = 0;
                    }
                    wordResult.fragment.end = wordResult.fragment.start + wordResult.text.length();
                    offset = wordResult.fragment.end;
                    if (wordResult.fragment.end < wordResult.fragment.start) {
                        wordResult.fragment.end = wordResult.fragment.start;
                    }
                    JSONObject json_word_scores = word.optJSONObject("scores");
                    if (json_word_scores != null) {
                        wordResult.score = json_word_scores.optInt("overall");
                    }
                    // The fragment object itself is shared with the word result, so errChars and
                    // words refer to the same span.
                    if (wordResult.score < 60) {
                        result.errChars.add(wordResult.fragment);
                    }
                    // Markers attach only when their offset equals a word's start exactly, and for
                    // each kind the first matching marker wins.
                    if (sentence != null) {
                        for (Marker m : sentence.stressMarks) {
                            if (wordResult.fragment.start == m.offset) {
                                wordResult.stressRef = m.value;
                                break;
                            }
                        }
                        for (Marker m : sentence.toneMarks) {
                            if (wordResult.fragment.start == m.offset) {
                                wordResult.toneRef = m.value;
                                // A matched tone word gets 1 when the sentence tone was 100;
                                // otherwise it copies the sentence tone, which is 0 after a
                                // mismatch.
                                wordResult.tone = result.tone > 0 ? 1 : result.tone;
                                break;
                            }
                        }
                    }

                    result.words.add(wordResult);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads a single-word result: one WordResult covering the whole word plus a list of phonetic
     * symbols, with a stress mark inserted where the reference stress falls.
     */
    private static RecordResult parseWord(String json, String refText) {
        RecordResult result = new RecordResult();
        try {
            JSONObject object = new JSONObject(json);

            result.id = object.optString("recordId");
            String audioUrl = object.optString("audioUrl");
            if (audioUrl.length() > 0) {
                result.audioUrl = "http://" + audioUrl + ".mp3";
            }
            // A missing "refText" gives an empty string, so the word fragment then ends at 0
            // unless the word name is used further down.
            String refText2 = object.optString("refText");
            if (!TextUtils.isEmpty(refText2)) {
                result.refText.add(refText2);
            }
            result.error = object.optString("error");
            result.errorId = object.optInt("errId");

            JSONObject json_result = object.optJSONObject("result");
            if (json_result == null) {
                return result;
            }
            if (json_result.has("error_msg")) {
                result.error = json_result.optString("error_msg");
            }
            if (json_result.has("error_code")) {
                result.errorId = json_result.optInt("error_code");
            }
            result.begin = 0;
            result.end = (int) (json_result.optDouble("duration") * 1000);
            result.fluency = json_result.optInt("fluency", -1);
            result.integrity = json_result.optInt("integrity", -1);
            result.pronunciation = json_result.optInt("pronunciation", -1);
            result.score = json_result.optInt("overall", -1);

            // A missing overall score is -1, which is below 60, so the word is then also listed as
            // an error.
            result.words = new ArrayList<>();
            WordResult wordResult = result.allocWordResult();
            wordResult.score = result.score;
            wordResult.text = refText2;
            wordResult.fragment.start = 0;
            wordResult.fragment.end = refText2 != null ? refText2.length() : 0;
            result.words.add(wordResult);
            if (result.score < 60) {
                result.errChars = new ArrayList<>();
                result.errChars.add(wordResult.fragment);
            }

            result.symbols = new ArrayList<>();

            // textToClear is the expected phoneme string; a U+02C8 mark is put before each
            // syllable whose ref_stress is 1, and standard keeps the actual-stress verdict of the
            // last such syllable.
            String textToClear = "";
            int standard = -1;
            JSONObject details = json_result.optJSONObject("details");
            if (details != null) {
                JSONArray syllables = details.optJSONArray("syllables");
                if (syllables != null) {
                    int len = syllables.length();
                    for (int i = 0; i < len; ++i) {
                        JSONObject syllable = syllables.getJSONObject(i);
                        if (syllable != null) {
                            if (syllable.optInt("ref_stress") == 1) {
                                textToClear += '\u02C8';
                                standard = syllable.optInt("actual_stress") == 1 ? 100 : 0;
                            }
                            textToClear += syllable.optString("phoneme").toLowerCase();
                        }
                    }
                }
            }
            // Without syllable details the raw reference text serves as the expected string, so no
            // stress mark can be emitted.
            if (textToClear.length() <= 0 && refText != null) {
                textToClear = refText;
            }

            JSONArray words = json_result.optJSONArray("words");
            if (words != null) {
                // Only the first word's phonemes are used; an empty words array makes
                // getJSONObject throw, ending the parse with the symbols gathered so far.
                JSONObject word0 = words.getJSONObject(0);
                if (word0 != null) {
                    JSONArray phonemes = word0.optJSONArray("phonemes");
                    if (phonemes != null) {
                        int len = phonemes.length();
                        for (int i = 0; i < len; ++i) {
                            JSONObject phoneme = phonemes.getJSONObject(i);
                            String itemPhoneme = phoneme.optString("phoneme");
                            // The mark is consumed only when it reaches the front of textToClear;
                            // for syllables "ab" and stressed "cd", the phonemes a, b, c, d yield
                            // a, b, the mark, then c and d.
                            if (textToClear.length() > 0 && textToClear.charAt(0) == '\u02C8') {
                                result.symbols.add(result.allocSymbols("ˈ", "ˈ", standard));
                                textToClear = textToClear.substring(1);
                            }
                            if (itemPhoneme.length() > 0) {
                                itemPhoneme = itemPhoneme.toLowerCase();
                                String itemPhonemeData = (String) PhoneticSymbols.phoneticMap.get(itemPhoneme);
                                int score = phoneme.optInt("pronunciation", -1);
                                // Each phoneme is removed from the front of textToClear either in
                                // its raw form or as its mapped symbol, which keeps the next
                                // stress mark aligned; a phoneme that matches neither leaves the
                                // string unchanged.
                                if (textToClear.startsWith(itemPhoneme)) {
                                    textToClear = textToClear.substring(itemPhoneme.length());
                                } else if (itemPhonemeData != null && textToClear.startsWith(itemPhonemeData)) {
                                    textToClear = textToClear.substring(itemPhonemeData.length());
                                }
                                result.symbols.add(result.allocSymbols(itemPhonemeData, itemPhoneme, score));
                            }
                        }
                    }
                    String word = word0.optString("word");
                    if (word != null && word.length() > 0) {
                        // The scored word is used as the reference text only when the JSON gave
                        // none, and the fragment is widened to that word's length.
                        if (result.refText.isEmpty()) {
                            result.refText.add(word);
                            wordResult.fragment.end = word.length();
                        }
                    }
                }
            } else {
                // With no words array, each character of the given refText becomes its own
                // unscored symbol.
                if (refText != null) {
                    int len = refText.length();
                    for (int i = 0; i < len; ++i) {
                        String str = refText.substring(i, i + 1);
                        result.symbols.add(result.allocSymbols(str, str, -1));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads a passage result made of sentences, each with per-word details, and places each word
     * in the reference text by the position of its sentence.
     */
    private static RecordResult parseParagraph(String json, List<Sentence> sentences) {
        RecordResult result = new RecordResult();

        try {
            JSONObject object = new JSONObject(json);

            result.id = object.optString("recordId");
            String audioUrl = object.optString("audioUrl");
            if (audioUrl.length() > 0) {
                result.audioUrl = "http://" + audioUrl + ".mp3";
            }
            Sentence sentence = null;
            if (sentences != null && sentences.size() > 0) {
                sentence = sentences.get(0);
            }

            // The "lm" text is kept only if it contains neither "s:" nor "t:"; otherwise the first
            // Sentence text is used as the reference.
            JSONObject refTextObj = object.optJSONObject("refText");
            if (refTextObj != null) {
                String lm = refTextObj.optString("lm");
                if (!TextUtils.isEmpty(lm)
                        && !lm.contains("s:") && !lm.contains("t:")) {
                    result.refText.add(lm);
                }
            }
            if (sentence != null) {
                if (result.refText.size() == 0) {
                    result.refText.add(sentence.text);
                }
            }

            result.error = object.optString("error");
            result.errorId = object.optInt("errId");

            JSONObject json_result = object.optJSONObject("result");
            if (json_result == null) {
                return result;
            }
            if (json_result.has("error_msg")) {
                result.error = json_result.optString("error_msg");
            }
            if (json_result.has("error_code")) {
                result.errorId = json_result.optInt("error_code");
            }
            result.begin = 0;
            result.end = (int) (json_result.optDouble("duration") * 1000);
            result.fluency = json_result.optInt("fluency", -1);
            result.integrity = json_result.optInt("integrity", -1);
            result.score = json_result.optInt("overall", -1);
            result.pronunciation = json_result.optInt("pronunciation", -1);

            // All sentences' words go into one flat list, so words from later sentences follow on
            // from earlier ones.
            JSONArray array = json_result.optJSONArray("sentences");
            result.words = new ArrayList<>();
            result.errChars = new ArrayList<>();
            if (array != null) {
                String lowerText = "";
                if (result.refText.size() > 0) {
                    lowerText = result.refText.get(0).toLowerCase();
                }
                int len = array.length();
                for (int i = 0; i < len; ++i) {
                    JSONObject sObj = array.getJSONObject(i);
                    String s = sObj.optString("sentence");
                    s = s.toLowerCase();
                    // Each sentence is searched from the start of the reference text, so a
                    // repeated sentence resolves to its first occurrence; -1 means it was not
                    // found.
                    int offset = -1;
                    if (!TextUtils.isEmpty(s)) {
                        offset = lowerText.indexOf(s);
                    }
                    JSONArray details = sObj.optJSONArray("details");
                    int wFrom = 0;
                    // wFrom moves past each matched word so repeated words in one sentence map to
                    // successive positions; it resets for every sentence.
                    for (int j = 0; details != null && j < details.length(); ++j) {
                        JSONObject detail = details.getJSONObject(j);
                        WordResult wordResult = result.allocWordResult();
                        wordResult.score = detail.optInt("overall");
                        wordResult.text = detail.optString("word");
                        int wOffset, wEnd;
                        if (!TextUtils.isEmpty(wordResult.text)) {
                            // word position inside the sentence, shifted by the sentence position in the ref text
                            int wIndex = s.indexOf(wordResult.text.toLowerCase(), wFrom);
                            // The word index is relative to the sentence and becomes absolute by
                            // adding the sentence offset; in "hi there. how are you", the sentence
                            // starts at 10 and "are" at 4 within it, giving 14–17.
                            wOffset = (wIndex >= 0 && offset >= 0) ? wIndex + offset : -1;
                            wEnd = wordResult.text.length() + wOffset;
                            if (wIndex >= 0) {
                                wFrom = wIndex + wordResult.text.length();
                            }
                        } else {
                            wOffset = -1;
                            wEnd = -1;
                        }
                        // Any unlocated word, in an unfound sentence or itself unfound, gets the
                        // span 0 to its own length.
                        if (wOffset >= 0) {
                            wordResult.fragment.start = wOffset;
                            wordResult.fragment.end = wEnd;
                        } else {
                            wordResult.fragment.start = 0;
                            wordResult.fragment.end = wordResult.text != null ? wordResult.text.length() : 0;
                        }
                        if (wordResult.score < 60) {
                            result.errChars.add(wordResult.fragment);
                        }

                        result.words.add(wordResult);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads an item with several acceptable answers: only the overall, pronunciation and fluency
     * scores are kept, and no per-word results are built.
     */
    private static RecordResult parseMultiAnswers(String json) {
        RecordResult result = new RecordResult();
        try {
            JSONObject object = new JSONObject(json);

            result.id = object.optString("recordId");
            String audioUrl = object.optString("audioUrl");
            if (audioUrl.length() > 0) {
                result.audioUrl = "http://" + audioUrl + ".mp3";
            }
            String refText2 = object.optString("refText");
            // Alternatives are separated by "|" and empty pieces are dropped, so "yes|yeah||sure"
            // gives three entries.
            if (refText2 != null) {
                String texts[] = refText2.split("\\|");
                for (String text : texts) {
                    if (!TextUtils.isEmpty(text)) {
                        result.refText.add(text);
                    }
                }
            }
            result.error = object.optString("error");
            result.errorId = object.optInt("errId");

            JSONObject json_result = object.optJSONObject("result");
            if (json_result == null) {
                return result;
            }
            if (json_result.has("error_msg")) {
                result.error = json_result.optString("error_msg");
            }
            if (json_result.has("error_code")) {
                result.errorId = json_result.optInt("error_code");
            }
            result.begin = 0;
            result.end = (int) (json_result.optDouble("duration") * 1000);
            result.score = json_result.optInt("overall", -1);
            result.pronunciation = json_result.optInt("pronunciation", -1);
            result.fluency = json_result.optInt("fluency", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Turns an engine error into a user-facing message; codes 20009 and 70001 get fixed wording,
     * and other codes get a general message with the code and original text appended as
     * (id-error).
     */
    private static String standardErr(int errId, String error) {
        String errMsg;
        switch (errId){
            case 20009: {
                errMsg = String.format("网络不佳，请切换到更流畅的网络环境（%s-%s）", errId, error);
                break;
            }
            case 70001: {
                errMsg = String.format("SDK版本需要升级", errId, error);
                break;
            }
            default: {
                // An empty or null error passes through unchanged, so successful results keep an
                // empty message; any non-empty error, even with code 0, is rewritten.
                if (error == null || "".equals(error)) {
                    errMsg = error;
                } else {
                    errMsg = String.format("网络繁忙，请等待2～3分钟后重试（%s-%s）", errId, error);
                }
                break;
            }
        }
        return errMsg;
    }
}
