/*
 * Response callback that also receives the request's parameter map; NetworkRequest.doRequest
 * detects this subtype and calls these methods in place of the plain onSuccess and onFailure.
 */
package com.lanvifen.http;

import com.lanvifen.libxutils.exception.HttpException;

import java.util.Map;

public abstract class NetworkCallbackWithParams implements NetworkRequest.ResponseCallback {
    public abstract void onSuccessWithParams(String url, String result, int tag, long duration, Map<String, String> params);
    public abstract void onFailureWithParams(HttpException error, String url, String msg, int tag, long duration, Map<String, String> params);
}
