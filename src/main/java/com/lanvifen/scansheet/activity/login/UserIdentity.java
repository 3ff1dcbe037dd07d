package com.lanvifen.scansheet.activity.login;

/**
 * 用户身份，对应登录返回的 useIdentity：1 老师，2 学生，3 站长，其他(含未认证、未登录 -1)为 UNKNOWN
 */
public enum UserIdentity {
    UNKNOWN, TEACHER, STUDENT, STATION_MASTER;

    public static UserIdentity fromCode(int useIdentity) {
        switch (useIdentity) {
            case 1:
                return TEACHER;
            case 2:
                return STUDENT;
            case 3:
                return STATION_MASTER;
            default:
                return UNKNOWN;
        }
    }
}
