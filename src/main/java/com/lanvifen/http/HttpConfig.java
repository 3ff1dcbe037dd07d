package com.lanvifen.http;

/**
 * HTTP configuration
 */

public class HttpConfig {
	/**
	 * This is public and mutable, so any caller can change this default at runtime.
	 */
	public static int retryCount = 3;
}
