/*
 * Converts between objects and JSON with one shared Gson instance set for pretty output and no
 * HTML escaping. When Gson rejects malformed input, fromJson retries with org.json. The retry
 * fills the target's declared fields by reflection and recurses for field types other than String
 * and the numeric and boolean primitives.
 */
package com.lanvifen.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities to handle JSON data
 */
public class JsonUtils {
    private static Gson gson;

    static {
        gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    }

    public static String toJson(Object bean) {
        return gson.toJson(bean);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        T result = null;
        try {
            result = gson.fromJson(json, classOfT);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            result = fromJsonFallback(json, classOfT);
        }
        return result;
    }

    private static <T> T fromJsonFallback(String json, Class<T> classOfT) {
        T result = null;

        try {
            Field[] fields = classOfT.getDeclaredFields();
            JSONObject jsonObject = new JSONObject(json);
            result = classOfT.newInstance();
            for (Field field : fields) {
                String fieldName = field.getName();
                String naming = jsonObject.optString(fieldName);
                // Keys that are missing or hold an empty string leave the field at the value the
                // constructor gave it.
                if (naming.length() > 0) {
                    field.setAccessible(true);
                    Object fieldValue = parseJsonValue(jsonObject, field.getName(), field.getType());
                    field.set(result, fieldValue);
                }
            }
        } catch (JSONException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InstantiationException e) {
            return null;
        }
        return result;
    }

    /**
     * Values are read through opt* getters, so a value of the wrong type yields that getter's
     * default rather than an error.
     */
    private static <T> T parseJsonValue(JSONObject jsonObject, String fieldName, Class<T> fieldType) {
        if (fieldType == String.class) {
            return (T) jsonObject.optString(fieldName);
        } else if (fieldType == int.class) {
            Integer value = jsonObject.optInt(fieldName);
            return (T) value;
        } else if (fieldType == long.class) {
            Long value = jsonObject.optLong(fieldName);
            return (T) value;
        } else if (fieldType == boolean.class) {
            Boolean value = jsonObject.optBoolean(fieldName);
            return (T) value;
        } else if (fieldType == float.class) {
            // JSON numbers are read as double and narrowed to float.
            Float value = new Float(jsonObject.optDouble(fieldName));
            return (T) value;
        } else if (fieldType == double.class) {
            double value = jsonObject.optDouble(fieldName);
            return (T) (Double) value;
        } else {
            // Any other type, boxed numbers included, is parsed as a nested object; when the text
            // is not an object, the nested call returns null.
            String json = jsonObject.optString(fieldName);
            return fromJsonFallback(json, fieldType);
        }
    }
}
