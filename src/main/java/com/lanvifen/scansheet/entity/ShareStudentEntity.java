/*
 * Read-only holder for a school, grade and class name, an int student count and a nested list of
 * students, each with a name and a uname.
 */
package com.lanvifen.scansheet.entity;

import java.util.List;

/**
 * 分享班级学生名单 (H5 shareEvent)
 */
public class ShareStudentEntity {

    private String school_name;
    private String grade_name;
    private String class_name;
    /**
     * This count is a separate int, so it can differ from the size of studentList; nothing here
     * checks the two against each other.
     */
    private int student_number;
    private List<StudentInfoEntity> studentList;

    public String getSchool_name() {
        return school_name;
    }

    public String getGrade_name() {
        return grade_name;
    }

    public String getClass_name() {
        return class_name;
    }

    public int getStudent_number() {
        return student_number;
    }

    public List<StudentInfoEntity> getStudentList() {
        return studentList;
    }

    public static class StudentInfoEntity {

        private String name;
        private String uname; // 账号

        public String getName() {
            return name;
        }

        public String getUname() {
            return uname;
        }
    }
}
