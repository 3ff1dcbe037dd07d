/*
 * Result of recognising one answer card, filled from scanner JSON and read through getters only.
 */
package com.lanvifen.scansheet.entity;

import java.util.List;

/**
 * 答题卡识别结果 (EkScanner 回调的 json)
 */
public class AnswerCardEntity {

    private String uid;
    private String side; // A/B 面
    /**
     * Multiple-choice answers joined by "|", e.g. "A|B|...".
     */
    private String choice; // 选择题答案, "A|B|..."
    /**
     * Per-question score strings and image references as the scanner reports them.
     */
    private List<String> score;
    private List<String> images;

    public String getUid() {
        return uid;
    }

    public String getSide() {
        return side;
    }

    public String getChoice() {
        return choice;
    }

    public List<String> getScore() {
        return score;
    }

    public List<String> getImages() {
        return images;
    }
}
