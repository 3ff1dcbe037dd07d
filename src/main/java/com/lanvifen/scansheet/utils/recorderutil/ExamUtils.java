/*
 * Helpers for spoken-answer evaluation. judgeManySentence guesses from punctuation whether a text
 * holds several sentences. examRecord turns a question type into a startRecord call with either a
 * single text or a sentence list. getSubmitSingle and getEngineName copy a RecordResult into a
 * SubmitRecordEntity for submission.
 */
package com.lanvifen.scansheet.utils.recorderutil;

import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordResult;
import com.lanvifen.scansheet.entity.SubmitRecordEntity;
import com.lanvifen.scansheet.entity.WordsDetailEntity;

import java.util.ArrayList;

/**
 * 点测工具utils
 */
public class ExamUtils {

    /**
     * 判断text是否是多句的形式
     */
    public static boolean judgeManySentence(String text) {
        // A null or empty text counts as a single sentence.
        if (text == null || "".equals(text)) {
            return false;
        }

        try {

            // Only the first '?' and the first '!' are checked, and a mark found only at the very
            // end decides nothing. For example, "Hi. How are you?" goes on to the '.' check, where
            // index 2 is not the end, so the result is true. "Is it?" has no '.', so it returns
            // false.
            if (text.contains("?")) {
                if (text.indexOf("?") == (text.length() - 1)) {

                } else {
                    return true;
                }
            }

            if (text.contains("!")) {

                if (text.indexOf("!") == (text.length() - 1)) {
                } else {
                    return true;
                }
            }

            // The first '.' decides outright. This means "Mr. Smith." counts as several sentences,
            // while "Hello." does not.
            if (text.contains(".")) {
                if (text.indexOf(".") == (text.length() - 1)) {
                    return false;
                } else {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * 点测录音
     *
     * @param type      录音题型
     * @param wrapper   录音包装
     * @param msg       单句文本
     * @param sentences 多句文本
     * @param cid
     */
    public static void examRecord(int type, RecorderWrapper wrapper, String msg,
                                  ArrayList<String> sentences, String cid) {
        // Types 0–4 record the single text msg, and types 5–7 record the sentences list. The type
        // number is passed through as the third argument, and the fourth argument is always 6.
        switch (type) {
            case 0:
                wrapper.startRecord(msg, cid, 0, 6);
                break;

            case 1:
                wrapper.startRecord(msg, cid, 1, 6);
                break;
            case 2:
                wrapper.startRecord(msg, cid, 2, 6);
                break;
            case 3:
                wrapper.startRecord(msg, cid, 3, 6);
                break;
            case 4:
                wrapper.startRecord(msg, cid, 4, 6);
                break;
            case 5:
                wrapper.startRecord(sentences, cid, 5, 6);
                break;
            case 6:
                wrapper.startRecord(sentences, cid, 6, 6);
                break;
            case 7:
                wrapper.startRecord(sentences, cid, 7, 6);
                break;
            // Unknown types choose from the data. A non-empty list is checked on its first
            // sentence, giving 6 if it holds several sentences and 5 otherwise. A null or empty
            // list falls back to msg with type 1.
            default:
                if (sentences != null && sentences.size() > 0) {
                    if (ExamUtils.judgeManySentence(sentences.get(0))) {
                        wrapper.startRecord(sentences, cid, 6, 6);
                    } else {
                        wrapper.startRecord(sentences, cid, 5, 6);
                    }

                } else {
                    wrapper.startRecord(msg, cid, 1, 6);
                }
                break;
        }
    }

    /**
     * @param idForHomeworkDoing
     * @param recordResult
     * @return SubmitRecordEntity
     */
    public static SubmitRecordEntity getSubmitSingle(String idForHomeworkDoing, RecordResult recordResult) {
        if (recordResult == null) {
            return null;
        }

        SubmitRecordEntity submitSingeEntity = new SubmitRecordEntity();
        // Any exception while copying is swallowed, and the entity is returned with only the
        // fields set before the failure.
        try {
            // A null engine type throws inside getEngineName's switch, which lands in the catch
            // below and leaves the entity empty.
            submitSingeEntity.set_from(getEngineName(recordResult.getFrom()));
            submitSingeEntity.setAudioUrl(recordResult.audioUrl);
            submitSingeEntity.setScore(String.valueOf(recordResult.score));
            submitSingeEntity.setModel_id(idForHomeworkDoing);

            submitSingeEntity.setRecordId(recordResult.id);
            submitSingeEntity.setFluency(recordResult.fluency);
            submitSingeEntity.setIntegrity(recordResult.integrity);
            submitSingeEntity.setPronunciation(recordResult.pronunciation);

            ArrayList<WordsDetailEntity> wordsDetails = new ArrayList<>();
            ArrayList<RecordResult.WordResult> wordsDetail = recordResult.words;

            if (wordsDetail != null && !wordsDetail.isEmpty()) {
                for (RecordResult.WordResult word : wordsDetail) {
                    WordsDetailEntity detailbean = new WordsDetailEntity();
                    detailbean.setScore(String.valueOf(word.score));
                    detailbean.setText(word.text);
                    wordsDetails.add(detailbean);
                }
            }
            // When no exception occurs, details is always set, as an empty list if the result has
            // no words.
            submitSingeEntity.setDetails(wordsDetails);

        } catch (Exception e) {

        }
        return submitSingeEntity;
    }

    /**
     * Any engine type other than the three named ones maps to "skegn". A null type throws
     * NullPointerException at the switch.
     */
    public static String getEngineName(RecordEngineFactory.RecordEngineType type) {
        String result;

        switch (type) {
            case kChivox:
                result = "chivox";
                break;
            case kSingSound:
                result = "singsound";
                break;
            case kAltemex:
                result = "altemex";
                break;
            default:
                result = "skegn";
                break;
        }

        return result;
    }


}
