/*
 * Parses any object's text as a double and truncates it to an int, returning a default for null,
 * blank or unparseable input.
 */
package com.lanvifen.scansheet.utils;

/**
 * Description : 类型映射
 *
 */

public class ParseUtils {

    /**
     *
     * @param value 需要转换的数字
     * @param defValue 默认值
     * @return 按double解析后转成的int，无法解析时返回默认值
     */
    public static int parseInt(Object value, int defValue) {
        if (value == null || "".equals(value.toString().trim()))
            return defValue;
        double result;
        try {
            result = Double.parseDouble(value.toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
        // The cast truncates toward zero: "3.9" gives 3 and "-2.7" gives -2.
        return (int) result;
    }
}
