/*
 * Converts the SDK's JSON result into a RecordResult. parse sets the source fields, reads the
 * "lines" array and dispatches. A single line is parsed word by word, adding stress, tone or
 * phonetic-symbol detail depending on type. Several lines are treated as one entry each and their
 * scores averaged. parse catches any JSONException, so a malformed result returns only the fields
 * set before the failure. Word positions are character offsets into the sample text, and each word
 * scoring below 60 adds its fragment to errChars.
 */
package com.lanvifen.engine.altemex;

import android.text.TextUtils;

import com.lanvifen.engine.RecordEngine;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordResult;
import com.lanvifen.util.TextConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:将引擎返回的结果转换成 RecordResult 类型
 */
public class AltemexJsonParser {

    public static RecordResult parse(String json, String audioUrl, String phonetic, int type, List<RecordEngine.Sentence> sentenceArray) {
        RecordResult result = new RecordResult();
        result.audioUrl = audioUrl;
        // The audio URL also serves as the result id.
        result.id = audioUrl;
        result.from = RecordEngineFactory.RecordEngineType.kAltemex;
        result._from = TextConverter.engineName(result.from);
        try {
            JSONObject root = new JSONObject(json);
            // getJSONArray throws when "lines" is missing; parse catches this and returns only the
            // source fields.
            JSONArray lines = root.getJSONArray("lines");
            if (lines != null && lines.length() > 0) {
                if (lines.length() == 1) {
                    handleSingleLines(lines.getJSONObject(0), result, phonetic, type, sentenceArray);
                } else if (lines.length() > 1) {
                    handleMultiLines(lines, result);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static int min(int a, int b) {
        return a > b ? b : a;
    }

    private static int max(int a, int b) {
        return a > b ? a : b;
    }

    private static void handleSingleLines(JSONObject line, RecordResult result, String phonetic, int type, List<RecordEngine.Sentence> sentenceArray) throws JSONException {
        if (null == line || null == result) {
            return;
        }
        RecordEngine.Sentence sentence = null;
        if (sentenceArray != null && sentenceArray.size() > 0) {
            sentence = sentenceArray.get(0);
        }
        // Seconds become integer milliseconds, so a begin of 1.25 gives 1250. A missing value
        // reads as NaN, and casting NaN to int gives 0.
        result.begin = (int) (line.optDouble("begin") * 1000);
        result.end = (int) (line.optDouble("end") * 1000);

        result.fluency = line.optInt("fluency");
        result.integrity = line.optInt("integrity");
        result.pronunciation = line.optInt("pronunciation");
        result.score = line.optInt("score");

        String sample = line.optString("sample");
        if (line.has("senTone")) {
            // A senTone above 0 becomes a tone score of 100; otherwise the tone score is 0.
            result.tone = line.optInt("senTone") > 0 ? 100 : 0;
        }

        //这里增加 sample 不为空的判断
        if (!TextUtils.isEmpty(sample) && !sample.contains("s:") && !sample.contains("t:")) {
            result.refText.add(sample);
        } else if (null != sentence) {
            result.refText.add(sentence.text);
        }

        JSONArray children = line.getJSONArray("words");
        if (children == null || children.length() <= 0) {
            return;
        }
        // Each word is searched for in sample starting just after the previous match, so repeated
        // words map to successive occurrences. A word that is not found is placed at the cursor,
        // which does not advance. Example: sample "go go" with words "go" and "go" gives fragments
        // 0..2 and 3..5.
        int parentIdx = 0;
        int searchFrom = 0;
        int childrenLength = children.length();
        result.words = new ArrayList<>();
        result.errChars = new ArrayList<>();
        if (type == 2) {
            result.symbols = new ArrayList<>();
        }
        // TODO: 考虑：单词重复怎么办
        int stressCount = 0, stressMatch = 0;
        for (int i = 0; i < childrenLength; i++) {
            JSONObject child = children.getJSONObject(i);
            // Only words of type 1 or 2 are kept; other types are skipped without moving the
            // cursor.
            int childType = child.optInt("type");
            if (childType != 2 && childType != 1) {
                continue;
            }
            String text = child.optString("text");
            parentIdx = sample.indexOf(text, searchFrom);
            if (parentIdx < 0) {
                parentIdx = searchFrom;
            } else {
                searchFrom = parentIdx + text.length();
            }
            int parentEnd = parentIdx + text.length();

            RecordResult.WordResult word = result.allocWordResult();
            word.fragment.start = parentIdx;
            word.fragment.end = parentEnd;
            //get refStress & refTone
            boolean stressMarked = false;
            // A marker applies only when its offset equals the word's start index exactly; a
            // stress match also adds to stressCount.
            if (sentence != null) {
                for (RecordEngine.Marker marker : sentence.stressMarks) {
                    if (parentIdx == marker.offset) {
                        word.stressRef = marker.value;
                        stressMarked = true;
                        stressCount++;
                        break;
                    }
                }
                for (RecordEngine.Marker marker : sentence.toneMarks) {
                    if (parentIdx == marker.offset) {
                        word.toneRef = marker.value;
                        break;
                    }
                }
            }
            word.text = text;
            // The word score is multiplied by 10 and truncated, so 7.65 becomes 76.
            word.score = (int) (child.optDouble("score") * 10);
            // For type 0, each word's stress is compared with its marked reference to count
            // matches, and the line's senTone is copied onto every word.
            if (type == 0) {
                if (child.has("StressOfSent")) {
                    word.stress = child.optInt("StressOfSent");
                    if (stressMarked && word.stress == word.stressRef) {
                        stressMatch++;
                    }
                }
                if (line.has("senTone")) {
                    word.tone = line.optInt("senTone");
                }
            }
            result.words.add(word);
            if (word.score < 60) {
                result.errChars.add(word.fragment);
            }

            if (type == 2) {
                boolean isStress;
                try {
                    //这部分是否开始重音
                    isStress = (child.getInt("StressOfWord") != 0);
                } catch (JSONException e) {
                    isStress = true;
                }
                JSONArray parties = child.optJSONArray("subwords");
                if (parties == null || parties.length() <= 0) {
                    // no subwords: one unscored symbol per phonetic character
                    int phoneticLength = phonetic.length();
                    for (int j = 0; j < phoneticLength; ) {
                        String subStr = phonetic.substring(j, ++j);
                        RecordResult.Symbols symbol = result.allocSymbols(subStr, subStr, 0);
                        result.symbols.add(symbol);
                    }
                } else {
                    int childLength = parties.length();
                    char lastChar = 0, startChar, endChar;
                    int startIndex;
                    // The ASCII apostrophe is searched first, then "ˈ". endChar is the character
                    // after the mark. startChar is the character just before it when the mark is
                    // at index 2 or later; otherwise startChar is 0. Example: "ab'cd" gives
                    // startChar 'b' and endChar 'c'.
                    startIndex = phonetic.indexOf("'");
                    if (startIndex == -1) {
                        startIndex = phonetic.indexOf("ˈ");
                    }
                    int length = phonetic.length();
                    if (startIndex != -1) {
                        endChar = startIndex < length - 1 ? phonetic.charAt(startIndex + 1) : 0;
                        startIndex = (startIndex > 1 ? startIndex - 1 : 0);
                        //这部分为了防止 phonetic.length = 1 的情况
                        startChar = startIndex != 0 ? phonetic.charAt(startIndex) : 0;
                    } else {
                        startChar = endChar = 0;
                    }

                    for (int j = 0; j < childLength; j++) {
                        JSONObject child2 = parties.getJSONObject(j);
                        String subStr = child2.optString("subtext");
                        if (subStr == null || subStr.length() <= 0) {
                            continue;
                        }
                        RecordResult.Symbols symbol2 = result.allocSymbols(subStr, subStr, (int) (child2.optDouble("score") * 10));
                        // A stress symbol scored 100 if stressed, or 0 if not, is inserted before
                        // the first subword that starts with endChar right after a subword ending
                        // with startChar. Resetting both to 0 stops later matches. Example:
                        // subwords "ab" and "cd" give ab, ˈ, cd.
                        if (lastChar == startChar && subStr.charAt(0) == endChar) {
                            RecordResult.Symbols symbol3 = result.allocSymbols("ˈ", "ˈ", isStress ? 100 : 0);
                            result.symbols.add(symbol3);
                            startChar = endChar = 0;
                        }
                        result.symbols.add(symbol2);
                        lastChar = subStr.charAt(subStr.length() - 1);
                    }
                }
            }
        }

        // Integer division: 2 matches out of 3 marked words gives 66.
        if (type == 0 && stressCount != 0) {
            result.stress = 100 * stressMatch / stressCount;
        }
    }

    /**
     * Each line's sample becomes one WordResult. The totals are divided by the full line count,
     * which includes lines that were null, failed to parse or had an empty sample. begin starts at
     * 10000, so if every line begins after 10 seconds the result reports 10000.
     */
    private static void handleMultiLines(JSONArray lines, RecordResult result) {
        if (null == lines || null == result || lines.length() <= 0) {
            return;
        }
        result.words = new ArrayList<>();
        result.errChars = new ArrayList<>();
        int linesLen = lines.length();
        String sample = "";
        float fluency = 0.0f, integrity = 0.0f, score = 0.0f, pronunciation = 0.0f;
        int begin = 10000, end = 0;
        int sampleCursor = 0;
        for (int i = 0; i < linesLen; i++) {
            try {
                JSONObject line = lines.getJSONObject(i);
                if (null == line) {
                    continue;
                }
                begin = min(begin, (int) (line.optDouble("begin") * 1000));
                end = max(end, (int) (line.optDouble("end") * 1000));
                fluency += (float) line.optDouble("fluency");
                integrity += (float) line.optDouble("integrity");
                pronunciation += (float) line.optDouble("pronunciation");
                float score2 = (float) line.optDouble("score");
                score += score2;
                String text = line.optString("sample");
                if (TextUtils.isEmpty(text)) {
                    continue;
                }
                sample += (text + " ");
                RecordResult.WordResult wordResult = result.allocWordResult();
                wordResult.fragment.start = sampleCursor;
                // Example: samples "Hi" and "Bye" give fragments 0..2 and 3..6 within "Hi Bye".
                sampleCursor += text.length();
                wordResult.fragment.end = sampleCursor;
                wordResult.text = text;
                // Line scores are used as they are, not multiplied by 10 as single-line word
                // scores are.
                wordResult.score = (int) score2;
                result.words.add(wordResult);
                if (wordResult.score < 60) {
                    result.errChars.add(wordResult.fragment);
                }
                //补上空白字符个数
                sampleCursor++;
            } catch (JSONException ignored) {
            }
        }
        result.begin = begin;
        result.end = end;
        result.fluency = (int) (fluency / linesLen);
        result.integrity = (int) (integrity / linesLen);
        result.pronunciation = (int) (pronunciation / linesLen);
        result.score = (int) (score / linesLen);
        // Removes the trailing space added after the last sample.
        sample = (sample.length() > 1 ? sample.substring(0, sample.length() - 1) : sample);
        result.refText.add(sample);
    }
}
