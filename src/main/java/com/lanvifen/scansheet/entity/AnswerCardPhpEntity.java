/*
 * Answer-card entry in the upload's studentList: built through setters and serialised, so most
 * fields have no getter.
 */
package com.lanvifen.scansheet.entity;

import java.util.List;

/**
 * 上传到服务器的答题卡数据 (wr/scandtk 的 studentList 条目)
 */
public class AnswerCardPhpEntity {

    private String uname;
    private String side;
    /**
     * Multiple-choice answers, one string per question.
     */
    private List<String> xzAnswer;
    private List<ScoreBean> score;

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public void setXzAnswer(List<String> xzAnswer) {
        this.xzAnswer = xzAnswer;
    }

    public void setScore(List<ScoreBean> score) {
        this.score = score;
    }

    /**
     * One scored question: its score text and a base64-encoded answer image.
     */
    public static class ScoreBean {

        private String subScore;
        private String answerPic; // base64 图片

        public void setSubScore(String subScore) {
            this.subScore = subScore;
        }

        public void setAnswerPic(String answerPic) {
            this.answerPic = answerPic;
        }
    }
}
