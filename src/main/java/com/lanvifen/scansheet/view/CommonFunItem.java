/*
 * A plain RelativeLayout subclass with no behaviour of its own; its children and look come from
 * the layout that uses it.
 */
package com.lanvifen.scansheet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 个人中心/隐私页的功能条目容器，内容由布局给出。
 */
public class CommonFunItem extends RelativeLayout {

    public CommonFunItem(Context context) {
        super(context);
    }

    public CommonFunItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
