/*
 * Extends the base H5 page so that a "filter_pic_corrections_success" broadcast reloads mWebView.
 * The receiver is registered in initViews after the base setup and unregistered in onDestroy.
 */
package com.lanvifen.scansheet.activity.exam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanvifen.scansheet.activity.base.BaseH5Activity;

/**
 * 批改页面，收到图片批改成功的广播后刷新
 */
public class CorrectH5Activity extends BaseH5Activity {
    private BroadcastReceiver correctReceiver;

    @Override
    protected void initViews() {
        super.initViews();
        correctReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mWebView.reload();
            }
        };
        IntentFilter filter = new IntentFilter("filter_pic_corrections_success");
        registerReceiver(correctReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an activity destroyed before initViews registered the receiver.
        if (correctReceiver != null) {
            unregisterReceiver(correctReceiver);
        }
    }
}
