/*
 * Reads a string field from a JSONObject, returning an empty string when the key is missing or
 * holds JSON null.
 */
package com.lanvifen.scansheet.utils;

import org.json.JSONObject;

/**
 * Description : json获取字段的工具类
 *
 */

public class JsonSafeUtils {
    public static String getStringOrEmpty(JSONObject obj, String key) {
        return obj.isNull(key) ? "" : obj.optString(key);
    }
}
