/*
 * Shows a web page and reloads it whenever a filter_pic_corrections_success broadcast arrives.
 */
package com.lanvifen.scansheet.activity.exam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanvifen.scansheet.activity.base.BaseH5Activity;

public class ScoreCorrectionsH5Activity extends BaseH5Activity {
    private BroadcastReceiver receiver;

    @Override
    protected void initViews() {
        super.initViews();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mWebView.reload();
            }
        };
        IntentFilter filter = new IntentFilter("filter_pic_corrections_success");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // The receiver is registered in initViews; the null check skips the unregister when
        // initViews never ran.
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }
}
