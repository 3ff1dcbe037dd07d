/*
 * Default-method adapter over ResultListener, so callers override only the callbacks they need: a
 * success is forwarded to onUploadResult, and a failure calls onFailure and then onUploadError
 * with the error text.
 */
package com.lanvifen.scansheet.callback;

import com.lanvifen.scansheet.b.ResultListener;

/**
 * 请求回调：实现者按需重写 onSuccess/onFailure 或 onUploadResult/onUploadError，其余为空实现。
 * 可直接作为 ResultListener 传给请求方法。
 */
public interface BaseWebCallback extends ResultListener {

    @Override
    default void onSuccess(String result, String tag) {
        onUploadResult(result, tag);
    }

    @Override
    default void onFailure2(String result, String tag, String error) {
        onFailure(error, tag);
        onUploadError(error, tag);
    }

    default void onFailure(String error, String tag) {
    }

    default void onUploadResult(String result, String tag) {
    }

    default void onUploadError(String error, String tag) {
    }
}
