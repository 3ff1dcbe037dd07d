/*
 * Passes the text unchanged to CustomToast.show, so a new notice replaces any notice still on
 * screen.
 */
package com.lanvifen.scansheet.view.notice;

import android.content.Context;

import com.lanvifen.scansheet.view.toast.CustomToast;

/**
 * 扫描答题卡成功后的提示（学生姓名 + 哪一面）。
 */
public class ScanNotice {

    public static void show(Context context, String text) {
        CustomToast.show(context, text);
    }
}
