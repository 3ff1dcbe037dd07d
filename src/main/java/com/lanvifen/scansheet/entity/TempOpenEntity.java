/*
 * Mutable data holder that groups source, audio and result locations, timing values, prompt text
 * and, once filled in, a score with fluency, integrity and pronunciation plus a RecordResult. Most
 * getters and setters pass values straight through. getWait_time returns the stored value plus
 * 1000. getId turns a null id into an empty string and keeps it.
 */
package com.lanvifen.scansheet.entity;

import com.lanvifen.engine.RecordResult;

import java.util.List;

/**
 * @category 实体Entity
 */
public class TempOpenEntity {

    private boolean offline; // 判断是否是离线
    private String _from;
    /**
     * audioUrl, recordId, resultUrl, type, desc_pic and localRecord start as empty strings, so
     * their getters return null only if null is set explicitly. _from, id, real_text, model_id,
     * url and the object fields declared further down start null.
     */
    private String audioUrl = "";
    private String recordId = "";
    private int answer_time;
    private String resultUrl = "";
    private String type = "";

    private int engine_type;
    /**
     * Read through getId, which replaces null with an empty string.
     */
    private String id;
    /**
     * Stored as given; getWait_time adds 1000 when it is read.
     */
    private long wait_time;
    private String real_text;
    private String desc_pic = "";
    private String model_id;
    private String url;
    private String localRecord = "";//本地录音存储路径

    //结果
    private String score = "-1";
    /**
     * The result fields start at -1 (score as the string "-1") and keep that value until a setter
     * replaces them.
     */
    private int fluency = -1;
    private int integrity = -1;
    private int pronunciation = -1;

    public int getEngine_type() {
        return engine_type;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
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

    public String getLocalRecord() {
        return localRecord;
    }

    public void setLocalRecord(String localRecord) {
        this.localRecord = localRecord;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public String get_from() {
        return _from;
    }

    public void set_from(String _from) {
        this._from = _from;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public void setResultUrl(String resultUrl) {
        this.resultUrl = resultUrl;
    }

    public String getTranslation() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    private String translation;

    private int start;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    private RecordResult result;

    public RecordResult getResult() {
        return result;
    }

    public void setResult(RecordResult result) {
        this.result = result;
    }

    private int duration;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Returns the stored value plus a fixed 1000: after setWait_time(2000) this returns 3000. The
     * setter does not subtract it, so reading the value and writing it back raises the stored
     * value by 1000 each round.
     */
    public long getWait_time() {
        return wait_time + 1000;
    }

    public void setWait_time(long wait_time) {
        this.wait_time = wait_time;
    }

    public String getReal_text() {
        return real_text;
    }

    public void setReal_text(String real_text) {
        this.real_text = real_text;
    }

    public String getDesc_pic() {
        return desc_pic;
    }

    public void setDesc_pic(String desc_pic) {
        this.desc_pic = desc_pic;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModel_id() {
        return model_id;
    }

    public void setModel_id(String model_id) {
        this.model_id = model_id;
    }

    public int getAnswer_time() {
        return answer_time;
    }

    public void setAnswer_time(int answer_time) {
        this.answer_time = answer_time;
    }

    public List<String> getText() {
        return text;
    }

    public void setText(List<String> text) {
        this.text = text;
    }

    public String getId() {
        // Normalizes a null id to an empty string and stores it, so this getter never returns
        // null. A later setId(null) is normalized again on the next read.
        if (id == null) {
            id = "";
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Backing list for getText and setText. The setter keeps the caller's list object itself, and
     * the field is null until set.
     */
    private List<String> text;

}
