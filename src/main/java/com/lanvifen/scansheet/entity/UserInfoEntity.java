/*
 * Read-only profile holder with a real name, an email, a phone number, a school, a province, a
 * city, a borough, a class name and a teacher name. All nine fields are Strings, and each is
 * exposed only through its getter, so nothing here changes them after the object is filled.
 */
package com.lanvifen.scansheet.entity;

/**
 * 用户信息 (account/getuserinfo)
 */
public class UserInfoEntity {

    private String real_name;
    private String email;
    private String school_name;
    private String phone;
    private String province;
    private String city;
    private String borough;
    private String className;
    private String teacherName;

    public String getReal_name() {
        return real_name;
    }

    public String getEmail() {
        return email;
    }

    public String getSchool_name() {
        return school_name;
    }

    public String getPhone() {
        return phone;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getBorough() {
        return borough;
    }

    public String getClassName() {
        return className;
    }

    public String getTeacherName() {
        return teacherName;
    }
}
