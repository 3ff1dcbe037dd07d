/*
 * Shows the web search page for a photographed question. setupData keeps the "imageBase64" extra
 * and clears mIsAppDo. When the page calls "setImgBase64", that value goes through
 * Base64Utils.fileToBase64 and the result is sent back as "searchImgSrc" on the main thread.
 * "repTakePhoto" broadcasts "filter_close_picture" and closes this page.
 */
package com.lanvifen.scansheet.activity.exam;

import android.content.Intent;

import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.utils.Base64Utils;

/**
 * <p>
 * Description:错题本搜索界面
 */

public class SearchingH5Activity extends BaseH5Activity {

    private String imageBase64;
    private String imageSrc;

    @Override
    protected void setupData() {
        super.setupData();
        imageBase64 = getIntent().getStringExtra("imageBase64");
        mIsAppDo = false;
    }

    @Override
    public boolean customizedLocalEvent(String methodName, String data) {
        switch (methodName) {
            case "setImgBase64":
                // The conversion runs on the calling thread; only the send to the web view is
                // posted to the main thread.
                imageSrc = Base64Utils.fileToBase64(imageBase64);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.send("searchImgSrc", imageSrc);
                    }
                });
                return true;
            case "repTakePhoto":
                Intent closeIntent = new Intent("filter_close_picture");
                activity.sendBroadcast(closeIntent);
                finish();
                return true;
            default:
                return super.customizedLocalEvent(methodName, data);
        }
    }
}
