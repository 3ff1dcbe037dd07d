/*
 * Base class a caller extends to receive one request's events. HttpHandler posts its onStart,
 * onLoading, onSuccess, onFailure and onCancelled calls to the main thread.
 */
package com.lanvifen.libxutils.http.callback;

import com.lanvifen.libxutils.exception.HttpException;
import com.lanvifen.libxutils.http.ResponseInfo;

/**
 * 请求回调, 全部在主线程执行
 */
public abstract class RequestCallBack<T> {

    private String requestUrl;

    public void onStart() {
    }

    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);

    public void onCancelled() {
    }

    /** 实际请求的地址(含查询参数) */
    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        // HttpHandler calls this on its worker thread before posting onStart.
        this.requestUrl = requestUrl;
    }
}
