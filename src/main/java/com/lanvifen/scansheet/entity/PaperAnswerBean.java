/*
 * One answer resource of a sample paper: its URL, which decides how it opens, and its title.
 */
package com.lanvifen.scansheet.entity;

/**
 * 样卷配套资源 (resource/getmatchedpapers 的 answer 条目)
 */
public class PaperAnswerBean {

    private String url;
    private String title;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
