/*
 * Read-only record of one recording item: an id, the text, and two int settings, engine_type and
 * answer_time, exposed through getters only.
 */
package com.lanvifen.scansheet.entity;

/**
 * 单句录音题信息 (H5 startRecord)
 */
public class TempEntity {

    private String id;
    private String text;
    private int engine_type;
    private int answer_time;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getEngine_type() {
        return engine_type;
    }

    public int getAnswer_time() {
        return answer_time;
    }
}
