/*
 * Carries an SDKError as a checked exception, with the error's text as message and its exp as
 * cause.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;

public class SDKErrorException extends Exception {
	private final SDKError error;

	public SDKErrorException(SDKError error) {
		super(String.valueOf(error), error.exp);
		this.error = error;
	}

	public SDKError sdkError() {
		return error;
	}
}
