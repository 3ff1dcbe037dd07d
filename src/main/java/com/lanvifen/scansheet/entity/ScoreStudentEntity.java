/*
 * Student scores for the older scan upload, one studentList entry; built through setters only and
 * serialised.
 */
package com.lanvifen.scansheet.entity;

import java.util.List;

/**
 * 旧版扫描上传的学生成绩 (scandtk 的 studentList 条目)
 */
public class ScoreStudentEntity {

    private String uname;
    /**
     * Choice answers and the fill-in and essay scores, one string per question.
     */
    private List<String> choiceAnswer;
    private List<String> fillScore;
    private List<String> zuowenScore;

    public void setUname(String uname) {
        this.uname = uname;
    }

    public void setChoiceAnswer(List<String> choiceAnswer) {
        this.choiceAnswer = choiceAnswer;
    }

    public void setFillScore(List<String> fillScore) {
        this.fillScore = fillScore;
    }

    public void setZuowenScore(List<String> zuowenScore) {
        this.zuowenScore = zuowenScore;
    }
}
