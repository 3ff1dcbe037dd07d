package com.lanvifen.scansheet.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Description : 日期格式化工具类
 *
 */

public class DateUtils {
    /**
     * 时间戳转格式化String
     *
     * @param target 源
     * @param format 目标格式
     * @return
     */
    public static String formatTimestamp(String target, String format) {
        // target is in seconds; "90" becomes 90000 ms. A null target throws.
        if (target.isEmpty()) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        return sdf.format(new Date(Long.parseLong(target) * 1000));
    }

    /**
     * String转毫秒级格式化String
     *
     * @param date   源
     * @param format 目标格式
     * @return
     */
    public static String formatMillisString(String date, String format) {
        SimpleDateFormat detailFormat = new SimpleDateFormat(format);
        // Also expects seconds, not milliseconds, and formats with the default locale.
        long millisecond = new Long(date) * 1000;
        return detailFormat.format(new Date(millisecond));
    }
}
