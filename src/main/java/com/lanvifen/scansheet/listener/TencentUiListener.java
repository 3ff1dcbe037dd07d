/*
 * Implements the QQ SDK's IUiListener by logging completion, error or cancel under one tag. No
 * outcome is passed any further.
 */
package com.lanvifen.scansheet.listener;

import com.lanvifen.scansheet.utils.LogUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * QQ 分享结果回调
 */
public class TencentUiListener implements IUiListener {

    private static final String TAG = "TencentUiListener";

    @Override
    public void onComplete(Object response) {
        LogUtils.d(TAG, "share complete: " + response);
    }

    @Override
    public void onError(UiError error) {
        LogUtils.d(TAG, "share error: " + error);
    }

    @Override
    public void onCancel() {
        LogUtils.d(TAG, "share cancel");
    }
}
