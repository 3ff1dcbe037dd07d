/*
 * Listening-audio record carrying URLs and sizes for three playback speeds, a title, paper id,
 * version, issue and transcript list. It is filled either from the audio-info response through the
 * no-arg constructor or from a saved download record through the full constructor. Being
 * Serializable, it can travel in an Intent.
 */
package com.lanvifen.scansheet.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 听力音频信息 (audio/getaudioinfo), 也由已下载记录构造
 */
public class AudioEntity implements Serializable {

    /**
     * Normal, fast and slow renditions each have a URL and a size held as text.
     */
    private String normalUrl;
    private String fastUrl;
    private String slowUrl;
    private String normalSize;
    private String fastSize;
    private String slowSize;
    private String title;
    /**
     * Primitive, so the full constructor turns a null id into 0 rather than failing when it
     * unboxes.
     */
    private long paperId;
    private String version;
    private String issue;
    private List<TextListEntity> textList;

    /**
     * Used when the object is filled from JSON.
     */
    public AudioEntity() {
    }

    /**
     * Builds the entry from stored download fields; every argument is copied straight in except
     * paperId.
     */
    public AudioEntity(String normalUrl, String fastUrl, String slowUrl, String normalSize, String fastSize, String slowSize,
                       String title, Long paperId, String version, String issue, List<TextListEntity> textList) {
        this.normalUrl = normalUrl;
        this.fastUrl = fastUrl;
        this.slowUrl = slowUrl;
        this.normalSize = normalSize;
        this.fastSize = fastSize;
        this.slowSize = slowSize;
        this.title = title;
        // For example, a record without a paper id yields getPaperId() == 0.
        this.paperId = paperId == null ? 0 : paperId;
        this.version = version;
        this.issue = issue;
        this.textList = textList;
    }

    public String getNormalUrl() {
        return normalUrl;
    }

    public String getFastUrl() {
        return fastUrl;
    }

    public String getSlowUrl() {
        return slowUrl;
    }

    public String getNormalSize() {
        return normalSize;
    }

    public String getFastSize() {
        return fastSize;
    }

    public String getSlowSize() {
        return slowSize;
    }

    public String getTitle() {
        return title;
    }

    public long getPaperId() {
        return paperId;
    }

    public String getVersion() {
        return version;
    }

    public String getIssue() {
        return issue;
    }

    public List<TextListEntity> getTextList() {
        return textList;
    }
}
