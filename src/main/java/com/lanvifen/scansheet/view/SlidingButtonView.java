/*
 * A HorizontalScrollView row whose first child is wider than the view; the overflow is the button
 * area. The base class handles dragging. On release the row snaps fully open or closed and the
 * open flag follows, and onMenuStateChanged is called only when that flag changes.
 */
package com.lanvifen.scansheet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * 侧滑显示删除按钮的列表条目：内容在左（宽度由调用方设为屏幕宽），按钮在右。
 * 松手时滑过按钮宽度一半则展开，否则收起。
 */
public class SlidingButtonView extends HorizontalScrollView {

    public interface SlidingButtonListener {
        /** 条目已展开 */
        void onSlidingViewOpened(View view);

        /** 条目开始被拖动（用于收起其他已展开的条目） */
        void onOtherSlidingViewOpened(SlidingButtonView slidingView);
    }

    private SlidingButtonListener listener;
    private boolean open;

    public SlidingButtonView(Context context) {
        this(context, null);
    }

    public SlidingButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // No overscroll glow or bounce past either end.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setSlidingButtonListener(SlidingButtonListener listener) {
        this.listener = listener;
    }

    /** 按钮宽度 = 内容总宽 - 可见宽度 */
    protected int getMenuWidth() {
        // For example, a child 1280 wide in a 1080-wide view gives 200, and a child that is not
        // wider gives 0.
        return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - getWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    // Fires on every DOWN and MOVE event, not once per gesture.
                    listener.onOtherSlidingViewOpened(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The row opens at half the button width or more: with a 200 button, scrollX 100
                // opens and 99 closes. With no button it always closes.
                boolean shouldOpen = getMenuWidth() > 0 && getScrollX() >= getMenuWidth() / 2;
                smoothScrollTo(shouldOpen ? getMenuWidth() : 0, 0);
                setOpen(shouldOpen);
                // UP and CANCEL are consumed here and never reach the base class, so the snap
                // alone sets the final position.
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void setOpen(boolean open) {
        boolean changed = this.open != open;
        this.open = open;
        // Repeating an open or a close does not call back again.
        if (changed) {
            onMenuStateChanged(open);
        }
    }

    /** 展开/收起状态变化 */
    protected void onMenuStateChanged(boolean open) {
        // Only opening is reported to the SlidingButtonListener; subclasses overriding this see
        // both directions.
        if (open && listener != null) {
            listener.onSlidingViewOpened(this);
        }
    }

    public boolean isOpen() {
        return open;
    }

    /** 收起按钮 */
    public void closeMenu() {
        smoothScrollTo(0, 0);
        setOpen(false);
    }
}
