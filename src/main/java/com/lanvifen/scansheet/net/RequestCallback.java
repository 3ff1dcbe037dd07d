/*
 * Lets a path-based callback be used wherever a ResultListener is expected: the default methods
 * pass the request tag on as the path.
 */
package com.lanvifen.scansheet.net;

import com.lanvifen.scansheet.b.ResultListener;

/**
 * 请求结果回调(以请求路径区分请求)，可直接作为 ResultListener 传给请求方法
 */
public interface RequestCallback extends ResultListener {

    void onRequestSuccess(String path, String result);

    void onRequestError(String path, String code, String msg);

    @Override
    default void onSuccess(String result, String tag) {
        onRequestSuccess(tag, result);
    }

    @Override
    default void onFailure2(String result, String tag, String error) {
        // The arguments change order here: onFailure2's result goes out as code and its error as
        // msg.
        onRequestError(tag, result, error);
    }
}
