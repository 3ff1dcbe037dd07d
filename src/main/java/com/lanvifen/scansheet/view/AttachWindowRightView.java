/*
 * A RelativeLayout that slides left by mMoveSize pixels when show is called, animating
 * translationX over 300 ms.
 */
package com.lanvifen.scansheet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 贴在屏幕右边的悬浮菜单：布局时用负的右边距藏起 mMoveSize 的宽度，show() 时向左滑出。
 */
public class AttachWindowRightView extends RelativeLayout {

    private int mMoveSize;
    private boolean showing;

    public AttachWindowRightView(Context context) {
        this(context, null);
    }

    public AttachWindowRightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 滑出的距离（像素） */
    public void setmMoveSize(int moveSize) {
        this.mMoveSize = moveSize;
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        // The flag is set as the animation starts, so isShowing is already true while the view is
        // still moving.
        showing = true;
        // A negative translation moves the view left. Until setmMoveSize is called the distance is
        // 0 and nothing moves.
        animate().translationX(-mMoveSize).setDuration(300).start();
    }
}
