/*
 * Wraps Gson. fromJson returns null for null or empty input and for any parse exception instead of
 * throwing, and toJson3 builds a new Gson on every call.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import android.text.TextUtils;

import com.google.gson.Gson;

public class JsonUtils {
	private static Gson gson;
	private static final String TAG = JsonUtils.class.getSimpleName();

	static {
		gson = new Gson();
	}

	public static <T> T fromJson(String json, Class<T> clazz) {
		if (TextUtils.isEmpty(json))
			return null;
		
		if (gson == null) {
			gson = new Gson();
		}
		try {
			return gson.fromJson(json, clazz);
		} catch (Exception e) {
			return null;
		}
	}
	
	public static String toJson3(Object o){
		return new Gson().toJson(o);
	}
}
