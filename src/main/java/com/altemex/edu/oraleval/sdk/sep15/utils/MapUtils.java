/*
 * Delegates to ByteUtils.toSingletonMap with the same arguments.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import java.util.HashMap;

public class MapUtils {
	public static HashMap<String, Object> toSingletonMap(Object o, String key) {
		return ByteUtils.toSingletonMap(o, key);
	}
}
