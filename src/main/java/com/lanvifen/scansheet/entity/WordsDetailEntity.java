/*
 * Pair of a word's text and its score string, filled through setters and carried inside
 * SubmitRecordEntity's detail list.
 */
package com.lanvifen.scansheet.entity;

/**
 * 评测结果中单词的得分
 */
public class WordsDetailEntity {

    private String text;
    private String score;

    public void setText(String text) {
        this.text = text;
    }

    public void setScore(String score) {
        this.score = score;
    }
}
