/*
 * Serializable container for one evaluation result. It holds overall scores, per-word results with
 * spans and reference or measured stress and tone, per-phoneme symbol scores, error-character
 * spans, an audio URL, the reference text and error details. Fragment, Symbols and WordResult are
 * inner (non-static) classes, so they are created through allocWordResult and allocSymbols on an
 * existing result. Serialising one of them also serialises its enclosing RecordResult.
 */
package com.lanvifen.engine;

import com.lanvifen.util.TextConverter;

import java.io.Serializable;
import java.util.ArrayList;

public class RecordResult implements Serializable {

    /**
     * Start and end of a span; the same type is used for a word's position and for each entry of
     * errChars.
     */
    public class Fragment implements Serializable {
        public int start;
        public int end;
    } // class Fragment

    public class Symbols implements Serializable {
        public String text;
        public String originalStr;
        /**
         * The -1 initialiser is always replaced by the constructor's score argument.
         */
        public int score = -1;
        public Symbols(String text, String originalStr, int score) {
            // An empty or null text falls back to originalStr. For example, ("", "ax", 80) stores
            // text "ax".
            this.text = text == null || text.length() == 0 ? originalStr : text;
            this.originalStr = originalStr;
            this.score = score;
        }
    }

    public class WordResult implements Serializable {
        public Fragment fragment;
        /**
         * Unlike the overall scores, a word's score starts at 0 rather than -1.
         */
        public int score;
        public int stressRef = -1;  // 单词的参考Stress (重音)
        public int toneRef   = -1;  // 单词的参考Tone (声调)
        public int stress    = -1;  // 单词的Stress (重音)
        public int tone      = -1;  // 单词的Tone (声调)
        public String text = ""; // 单词的文本

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    } // class WordResult

    /**
     * The word result comes with a non-null fragment; its score starts at 0, stress and tone at
     * -1, and text empty.
     */
    public WordResult allocWordResult() {
        WordResult word = new WordResult();
        word.fragment = new Fragment();
        return word;
    }

    public Symbols allocSymbols(String text, String originalStr, int score) {
        Symbols symbols = new Symbols(text, originalStr, score);
        return symbols;
    }

    public RecordEngineFactory.RecordEngineType getFrom() {
        return from;
    }

    public void setFrom(RecordEngineFactory.RecordEngineType from) {
        this.from = from;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getFluency() {
        return fluency;
    }

    public void setFluency(int fluency) {
        this.fluency = fluency;
    }

    public int getIntegrity() {
        return integrity;
    }

    public void setIntegrity(int integrity) {
        this.integrity = integrity;
    }

    public int getPronunciation() {
        return pronunciation;
    }

    public void setPronunciation(int pronunciation) {
        this.pronunciation = pronunciation;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public ArrayList<String> getRefText() {
        return refText;
    }

    public void setRefText(ArrayList<String> refText) {
        this.refText = refText;
    }

    public ArrayList<WordResult> getWords() {
        return words;
    }

    public void setWords(ArrayList<WordResult> words) {
        this.words = words;
    }

    public ArrayList<Fragment> getErrChars() {
        return errChars;
    }

    public void setErrChars(ArrayList<Fragment> errChars) {
        this.errChars = errChars;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getErrorId() {
        return errorId;
    }

    public void setErrorId(int errorId) {
        this.errorId = errorId;
    }

    /**
     * There is no setter for symbols, so it is assigned through the public field.
     */
    public ArrayList<Symbols> getSymbols() {
        return symbols;
    }

    public String id;                                 // 评测任务Id
    public int begin;                                 // 起始时间
    public int end;                                   // 结束时间
    public int fluency              = -1;             // 流利度评分，若为-1为未做此指标
    public int integrity            = -1;             // 完整度评分，若为-1为未做此指标
    public int pronunciation        = -1;             // 发音评分，若为-1为未做此指标
    public int score                = -1;             // 总体评分，若为-1为未做此指标
    public int stress               = -1;             // 重音评分，若为-1为未做此指标
    public int tone                 = -1;             // 声调评分，若为-1为未做此指标
    /**
     * words, symbols and errChars start null; of the lists, the constructor allocates only
     * refText.
     */
    public ArrayList<WordResult> words;               // 单词的评测结果
    public ArrayList<Symbols> symbols;                // 音素评分
    public ArrayList<Fragment> errChars;              // 错误的字符数组
    public String audioUrl;                           // 评测声音的Url
    public ArrayList<String> refText;                 // 评测的参考文本
    public String error;                              // 错误信息
    public int errorId;                               // 错误码
    public boolean offlineSpeech = false;
    public RecordEngineFactory.RecordEngineType from = RecordEngineFactory.RecordEngineType.kAltemex;
    /**
     * Computed once from the initial kAltemex value; setFrom changes from but leaves _from as it
     * was.
     */
    public String _from = TextConverter.engineName(from);
    public RecordResult() {
        refText  = new ArrayList<>();
        offlineSpeech = false;
    }

}   // class RecordResult
