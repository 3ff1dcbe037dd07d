/*
 * Plain FrameLayout subclass that adds only the code and XML-inflation constructors, so it lays
 * out its children exactly as FrameLayout does.
 */
package com.lanvifen.scansheet.view.correctionpicview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 批改页面中承载画板的容器。
 */
public class MyParentView extends FrameLayout {

    public MyParentView(Context context) {
        super(context);
    }

    public MyParentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
