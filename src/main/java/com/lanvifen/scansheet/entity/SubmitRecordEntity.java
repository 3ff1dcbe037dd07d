/*
 * Result object filled only through setters: a source marker, an audio URL, record and model ids,
 * an overall score, three int sub-scores and a per-word detail list. It has no getters, so its
 * fields can only be read by reflection, for example by a serializer.
 */
package com.lanvifen.scansheet.entity;

import java.util.List;

/**
 * 录音评测结果, 回传给 H5 (endRecordCb / videoRecordEnd)
 */
public class SubmitRecordEntity {

    private String _from;
    private String audioUrl;
    private String recordId;
    private String model_id;
    /**
     * The overall score is text here, while fluency, integrity and pronunciation are whole
     * numbers.
     */
    private String score;
    private int fluency;
    private int integrity;
    private int pronunciation;
    /**
     * Each WordsDetailEntity in this list pairs one word's text with that word's score string.
     */
    private List<WordsDetailEntity> details;

    public void set_from(String _from) {
        this._from = _from;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setModel_id(String model_id) {
        this.model_id = model_id;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public void setFluency(int fluency) {
        this.fluency = fluency;
    }

    public void setIntegrity(int integrity) {
        this.integrity = integrity;
    }

    public void setPronunciation(int pronunciation) {
        this.pronunciation = pronunciation;
    }

    public void setDetails(List<WordsDetailEntity> details) {
        this.details = details;
    }
}
