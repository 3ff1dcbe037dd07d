/*
 * Web page opened from the splash; only the first page-load start reaches the base class, and
 * later ones are ignored.
 */
package com.lanvifen.scansheet.activity;

import com.lanvifen.scansheet.activity.base.BaseH5Activity;

/**
 * 功能描述：闪屏页跳转的H5页面
 */

public class FlushEndActivity extends BaseH5Activity {

    boolean firstLoad = true;

    @Override
    public void onPageLoadStarted(String url) {
        if (firstLoad) {
            super.onPageLoadStarted(url);
            firstLoad = false;
        }
    }
}
