/*
 * Static helpers for phone-number strings: null-tolerant checks for a leading zero and for length,
 * fixed-length prefix cuts, and classification of a mobile number into a carrier label by regular
 * expressions.
 */
package com.lanvifen.ekwplugins.utils;

/**
 * 电话号码: 号段与运营商
 */
public class PhoneNumUtils {
    private static final String MOBILE = "^1(3[4-9]|47|5[0-27-9]|72|78|8[2-478]|9[578])\\d{8}$";
    private static final String UNICOM = "^1(3[0-2]|45|5[56]|66|7[156]|8[56]|96)\\d{8}$";
    private static final String TELECOM = "^1(33|49|53|7[37]|8[019]|9[0139])\\d{8}$";
    private static final String BROADNET = "^192\\d{8}$";

    /** 是否以 0 开头(带区号) */
    public static boolean isZeroStarted(String number) {
        return number != null && number.startsWith("0");
    }

    public static int getNumLength(String number) {
        return number == null ? 0 : number.length();
    }

    /** 号段: 前三位 */
    public static String getMobilePrefix(String number) {
        // Requires at least three characters; shorter input throws
        // StringIndexOutOfBoundsException, and null throws NullPointerException.
        return number.substring(0, 3);
    }

    /** 前七位 */
    public static String getSevenNumber(String number) {
        // Requires at least seven characters, with the same exceptions as the three-character
        // prefix.
        return number.substring(0, 7);
    }

    /**
     * @return 手机号所属运营商, 不是手机号时为 ""
     */
    public static String checkPhone(String number) {
        // Patterns are tried in order and the first match decides. Each one requires exactly 11
        // digits starting with 1, so input with spaces, a country prefix or an area code returns
        // "".
        if (number == null) {
            return "";
        } else if (number.matches(MOBILE)) {
            return "中国移动";
        } else if (number.matches(UNICOM)) {
            return "中国联通";
        } else if (number.matches(TELECOM)) {
            return "中国电信";
        } else if (number.matches(BROADNET)) {
            return "中国广电";
        }
        return "";
    }
}
