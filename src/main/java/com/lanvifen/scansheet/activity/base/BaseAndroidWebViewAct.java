/*
 * An HTML5 page activity that keeps all of its parent's behaviour but inflates its own web-view
 * layout, setting mActivity to itself first.
 */
package com.lanvifen.scansheet.activity.base;

import android.os.Bundle;

import com.lanvifen.scansheet.R;

public class BaseAndroidWebViewAct extends BaseH5Activity {

    @Override
    protected void setContentXML() {
        mActivity = this;
        setContentView(R.layout.activity_base_android_web_view);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
