/*
 * An exam list row built on SlidingButtonView. onMeasure makes the row content as wide as the view
 * so the delete button starts just off screen, and open and close changes go to an
 * OnDeleteChangeListener as 1 or 0. close and closeIfOpen let a reused row be reset, and detaching
 * the row from the window folds it away.
 */
package com.lanvifen.scansheet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanvifen.scansheet.R;

/**
 * 考试列表条目：侧滑露出“删除”按钮，展开/收起时回调 1/0。
 */
public class ListScrollerLayout extends SlidingButtonView {

    /** 删除按钮显示状态监听：state 1 显示，0 隐藏；调用方只重写其中一个方法 */
    public static abstract class OnDeleteChangeListener {
        /**
         * Both methods receive every change; the empty defaults let a subclass override only one.
         */
        public void onDeleteChange(int state) {}
        public void onDeleteChanged(int state) {}
    }

    private OnDeleteChangeListener deleteListener;

    public ListScrollerLayout(Context context) {
        super(context);
    }

    public ListScrollerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 条目内容（rl_exam_item_click）占满可见宽度，删除按钮在其右侧滑出 */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = findViewById(R.id.rl_exam_item_click);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (content != null && width > 0) {
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            if (lp != null) {
                // Setting the width before super.onMeasure means the content is measured at full
                // width in this same pass. The scroll child then spans the visible width plus the
                // button's width, for example 1080 + 200.
                lp.width = width; // 本次测量即生效
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnDeleteChangeListener(OnDeleteChangeListener listener) {
        this.deleteListener = listener;
    }

    @Override
    protected void onMenuStateChanged(boolean open) {
        super.onMenuStateChanged(open);
        if (deleteListener != null) {
            deleteListener.onDeleteChange(open ? 1 : 0);
            deleteListener.onDeleteChanged(open ? 1 : 0);
        }
    }

    /**
     * 收起删除按钮（复用条目时立即归位）
     *
     * @return 调用前是否处于展开状态
     */
    public boolean close() {
        boolean wasOpen = isOpen();
        // Jumps to the start without animating, so a reused row shows closed at once. closeMenu
        // then clears the open flag and fires the close callback if the row was open.
        scrollTo(0, 0);
        closeMenu();
        return wasOpen;
    }

    /** 条目移出列表（删除后被回收）时收起，不再作为展开的条目 */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // An open row reports 0 to the listener when it is detached.
        closeIfOpen();
    }

    /**
     * 展开时收起
     *
     * @return 调用前是否处于展开状态
     */
    public boolean closeIfOpen() {
        if (!isOpen()) {
            return false;
        }
        // Unlike close, this animates the row back.
        closeMenu();
        return true;
    }
}
