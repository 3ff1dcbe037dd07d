/*
 * Null-safe emptiness checks for strings, arrays and collections, TextView text extraction that
 * never returns null, and regex checks of form input. Every validator returns false for null. All
 * but isValidName match the string exactly as given, so surrounding spaces fail.
 */
package com.lanvifen.scansheet.utils;

import android.widget.TextView;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 字符串、集合判空及输入内容校验
 */
public class StringUtils {

    /** 手机号：1开头的11位数字 */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    /** 验证码：4-6位数字 */
    private static final Pattern CODE = Pattern.compile("^\\d{4,6}$");
    /** 密码：6-16位非空白字符 */
    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,16}$");
    /**
     * Needs a local part, an @, optional dotted labels and a final label of at least two letters,
     * so a domain without a dot fails.
     */
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9_.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /** 姓名：2-20位汉字、字母或间隔号 */
    private static final Pattern NAME = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z·•]{2,20}$");

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Unlike isEmpty, a string of only spaces counts here: "  " is blank but not empty.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isEmpty(String[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(String[] array) {
        return !isEmpty(array);
    }

    public static boolean isNotEmptyArray(String[] array) {
        return !isEmpty(array);
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isListNotEmpty(List<?> list) {
        return !isEmpty(list);
    }

    public static String getText(TextView view) {
        // Returns "" for a missing view or null text, so callers can chain trim or length without
        // checks.
        return view == null || view.getText() == null ? "" : view.getText().toString();
    }

    public static String textOf(TextView view) {
        return getText(view);
    }

    /**
     * Trimming is safe to chain because getText never returns null.
     */
    public static String getTrimmedText(TextView view) {
        return getText(view).trim();
    }

    public static boolean isValidPhone(String s) {
        return s != null && PHONE.matcher(s).matches();
    }

    public static boolean isValidCode(String s) {
        return s != null && CODE.matcher(s).matches();
    }

    public static boolean isValidCaptcha(String s) {
        return isValidCode(s);
    }

    public static boolean isValidPassword(String s) {
        return s != null && PASSWORD.matcher(s).matches();
    }

    public static boolean isValidPsw(String s) {
        return isValidPassword(s);
    }

    public static boolean isValidEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    /** 登录账号：手机号或邮箱 */
    public static boolean isValidAccount(String s) {
        // True when either the phone pattern or the email pattern matches.
        return isValidPhone(s) || isValidEmail(s);
    }

    public static boolean isValidName(String s) {
        // Trims first, so leading or trailing spaces do not fail the 2 to 20 character check.
        return s != null && NAME.matcher(s.trim()).matches();
    }
}
