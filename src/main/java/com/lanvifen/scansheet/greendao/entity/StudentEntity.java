/*
 * Mutable student record with a nullable Long id, a display name, a uname and the classId the
 * student belongs to, all set through the constructor or the setters.
 */
package com.lanvifen.scansheet.greendao.entity;

/**
 * 学生(表 STUDENT_ENTITY): uname 为答题卡上识别出的学生账号
 */
public class StudentEntity {

    private Long id;
    private String name;
    private String uname;
    /**
     * classId is a String while ClassEntity's id is a Long, so linking a student to a class needs
     * a conversion; for example, Long 5 matches "5".
     */
    private String classId;

    public StudentEntity(Long id, String name, String uname, String classId) {
        this.id = id;
        this.name = name;
        this.uname = uname;
        this.classId = classId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }
}
