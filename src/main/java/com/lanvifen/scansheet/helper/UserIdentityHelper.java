/*
 * Reads the stored identity code through SpUtils on every call and maps it with
 * UserIdentity.fromCode. Every other method is a check or an alias built on getIdentity, so
 * nothing is cached and a changed preference takes effect at once.
 */
package com.lanvifen.scansheet.helper;

import com.lanvifen.scansheet.activity.login.UserIdentity;
import com.lanvifen.scansheet.utils.SpUtils;

/**
 * 当前登录用户的身份(保存在 sp_user_identity 中)
 */
public class UserIdentityHelper {

    public static UserIdentity getIdentity() {
        // -1 is the default when nothing is stored; which identity it maps to is decided by
        // UserIdentity.fromCode.
        return UserIdentity.fromCode(SpUtils.getInt("sp_user_identity", -1));
    }

    public static UserIdentity getUserIdentity() {
        return getIdentity();
    }

    public static boolean isStudent() {
        return getIdentity() == UserIdentity.STUDENT;
    }

    /** 老师和站长都是老师端用户 */
    public static boolean isTeacher() {
        UserIdentity identity = getIdentity();
        return identity == UserIdentity.TEACHER || identity == UserIdentity.STATION_MASTER;
    }

    public static boolean isTeacherUser() {
        return isTeacher();
    }

    /** 未认证身份的用户 */
    public static boolean isUncertified() {
        return getIdentity() == UserIdentity.UNKNOWN;
    }

    public static boolean isUncertifiedUser() {
        return isUncertified();
    }

    public static boolean isUnknown() {
        return isUncertified();
    }

    public static boolean isUnknownIdentity() {
        return isUncertified();
    }

    /** 听力原文只对老师端开放，学生端不显示 */
    public static boolean isTextEnabled() {
        // Anything but STUDENT counts as enabled, so an unknown identity also gets the text, not
        // only teacher users.
        return !isStudent();
    }
}
