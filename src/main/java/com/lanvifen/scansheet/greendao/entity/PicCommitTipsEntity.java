/*
 * Mutable record that pairs an exam code with a boolean marking whether its photo-upload tip was
 * confirmed, plus a nullable Long id, all set through the constructor or the setters.
 */
package com.lanvifen.scansheet.greendao.entity;

/**
 * 考试的拍照上传提示是否已确认(表 PIC_COMMIT_TIPS_ENTITY)
 */
public class PicCommitTipsEntity {

    private Long id;
    private String examCode;
    private boolean isChecked;

    public PicCommitTipsEntity(Long id, String examCode, boolean isChecked) {
        this.id = id;
        this.examCode = examCode;
        this.isChecked = isChecked;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getExamCode() {
        return examCode;
    }

    public void setExamCode(String examCode) {
        this.examCode = examCode;
    }

    /**
     * The getter is named getIsChecked rather than isIsChecked, matching setIsChecked for the
     * isChecked field.
     */
    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
