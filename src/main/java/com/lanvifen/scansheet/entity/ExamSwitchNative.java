/*
 * Question data handed over when the H5 page switches to the native recording or video screen: id,
 * media URL, intro text and audio, and the recording state.
 */
package com.lanvifen.scansheet.entity;

/**
 * H5 切换到原生录音/视频页的题目数据
 */
public class ExamSwitchNative {

    private String id;
    private String url;
    private TextBean text;
    /**
     * Recording data for the question, parsed as the shared TempEntity type.
     */
    private TempEntity record;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public TextBean getText() {
        return text;
    }

    public TempEntity getRecord() {
        return record;
    }

    /**
     * Title, intro text and intro audio for the question.
     */
    public static class TextBean {

        private String title;
        private String intro_text;
        private String intro_audio;

        public String getTitle() {
            return title;
        }

        public String getIntro_text() {
            return intro_text;
        }

        public String getIntro_audio() {
            return intro_audio;
        }
    }
}
