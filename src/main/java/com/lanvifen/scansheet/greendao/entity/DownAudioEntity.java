/*
 * Plain data holder for one downloaded audio record: a paper key, descriptive text fields, a save
 * timestamp, three URL and size pairs labelled normal, fast and slow, and a text list string.
 * DownAudioEntityDao moves every field to and from its table through these getters, setters and
 * the twelve-argument constructor, in the same order as the table's columns.
 */
package com.lanvifen.scansheet.greendao.entity;

public class DownAudioEntity {

    /**
     * Boxed Long so it can be null before insert; the DAO treats null as having no key yet and
     * writes the assigned row id back into this field after an insert.
     */
    private Long paperId;

    private String title;
    private String issue;
    private String version;
    /**
     * Primitive long, so it is never null; it maps to a NOT NULL column and
     * DownAudioManager.findAll sorts on it, newest first.
     */
    private long saveTime;
    private String normalUrl;
    private String fastUrl;
    private String slowUrl;
    private String normalSize;
    private String fastSize;
    private String slowSize;
    private String textList;

    /**
     * Argument order matches the column order that DownAudioEntityDao.readEntity passes in, so
     * swapping two String parameters still compiles but puts values in the wrong fields.
     */
    public DownAudioEntity(Long paperId, String title, String issue, String version, long saveTime, String normalUrl,
            String fastUrl, String slowUrl, String normalSize, String fastSize, String slowSize, String textList) {
        this.paperId = paperId;
        this.title = title;
        this.issue = issue;
        this.version = version;
        this.saveTime = saveTime;
        this.normalUrl = normalUrl;
        this.fastUrl = fastUrl;
        this.slowUrl = slowUrl;
        this.normalSize = normalSize;
        this.fastSize = fastSize;
        this.slowSize = slowSize;
        this.textList = textList;
    }

    /**
     * Leaves paperId null and saveTime 0 until the setters or the DAO's in-place read fill them.
     */
    public DownAudioEntity() {
    }

    public Long getPaperId() {
        return paperId;
    }

    public void setPaperId(Long paperId) {
        this.paperId = paperId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(long saveTime) {
        this.saveTime = saveTime;
    }

    public String getNormalUrl() {
        return normalUrl;
    }

    public void setNormalUrl(String normalUrl) {
        this.normalUrl = normalUrl;
    }

    public String getFastUrl() {
        return fastUrl;
    }

    public void setFastUrl(String fastUrl) {
        this.fastUrl = fastUrl;
    }

    public String getSlowUrl() {
        return slowUrl;
    }

    public void setSlowUrl(String slowUrl) {
        this.slowUrl = slowUrl;
    }

    public String getNormalSize() {
        return normalSize;
    }

    public void setNormalSize(String normalSize) {
        this.normalSize = normalSize;
    }

    public String getFastSize() {
        return fastSize;
    }

    public void setFastSize(String fastSize) {
        this.fastSize = fastSize;
    }

    public String getSlowSize() {
        return slowSize;
    }

    public void setSlowSize(String slowSize) {
        this.slowSize = slowSize;
    }

    public String getTextList() {
        return textList;
    }

    public void setTextList(String textList) {
        this.textList = textList;
    }
}
