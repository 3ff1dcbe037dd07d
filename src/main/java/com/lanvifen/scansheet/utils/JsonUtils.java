/*
 * Converts objects to and from JSON with a shared Gson instance and reads single fields from JSON
 * text with org.json. Parse failures are caught and replaced with null, an empty list or a
 * fallback value, depending on the method.
 */
package com.lanvifen.scansheet.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * One Gson instance is reused by every call; Gson is safe to share across threads.
     */
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static String toJson2(Object object) {
        return toJson(object);
    }

    public static String toJsonWithOption(Object object, boolean serializeNull) {
        if (serializeNull) {
            // Builds a separate Gson so null fields are written as null; the shared instance
            // leaves them out.
            Gson gson = new GsonBuilder().serializeNulls().create();
            return gson.toJson(object);
        } else {
            return gson.toJson(object);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        T data;
        try {
            data = gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // Malformed JSON gives null.
            data = null;
        }
        return data;
    }

    public static <T> List<T> fromJsonArray(String json, Class<T> type) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            int length = jsonArray.length();
            List<T> data = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                // Each element is turned back into JSON text and parsed separately into the
                // requested type.
                data.add(gson.fromJson(jsonArray.getString(i), type));
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        // Any parse failure returns a new empty list rather than a partly filled one.
        return new ArrayList<>();
    }

    public static String optJsonString(String json, String key) {
        if (!TextUtils.isEmpty(json)) {
            String result = null;
            try {
                JSONObject jsonObject = new JSONObject(json);
                result = jsonObject.optString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Null after a parse failure; a missing key gives "" from optString.
            return result;
        }
        return "";
    }

    public static int optJsonInt(String json, String key) {
        int result = -1;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // A missing or non-numeric key gives 0 here; -1 comes only from empty input or
                // invalid JSON.
                result = jsonObject.optInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
