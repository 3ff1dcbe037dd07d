/*
 * Static pass-throughs that convert between JSON text and objects by delegating to JsonUtils.
 */
package com.lanvifen.ekwplugins.utils;

import com.lanvifen.http.JsonUtils;

/**
 * JSON 与对象互转(Gson)
 */
public class JsonBuilder {

    public static <T> T toObject(String json, Class<T> cls) {
        return JsonUtils.fromJson(json, cls);
    }

    public static String toJsonString(Object obj) {
        return JsonUtils.toJson(obj);
    }
}
