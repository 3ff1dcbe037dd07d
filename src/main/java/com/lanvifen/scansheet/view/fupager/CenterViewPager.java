/*
 * A ViewPager that shows part of each neighbouring page beside the current one. onSizeChanged sets
 * the side padding to one eighth of the width. Clipping to padding is turned off, so the
 * neighbours are drawn inside that padding.
 */
package com.lanvifen.scansheet.view.fupager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 当前页居中、左右相邻页露出一部分的 ViewPager（听力原文小题卡片）。
 */
public class CenterViewPager extends ViewPager {

    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public CenterViewPager(Context context) {
        this(context, null);
    }

    public CenterViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        // Keeps two pages on each side attached, so the neighbours shown in the padding are
        // already built.
        setOffscreenPageLimit(2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 左右各留 1/8 宽度给相邻页
        int side = w / 8;
        // Skips setPadding when the padding is already right, so no extra layout pass is
        // triggered.
        if (getPaddingLeft() != side || getPaddingRight() != side) {
            setPadding(side, getPaddingTop(), side, getPaddingBottom());
        }
    }

    /** 滑动到第 item 页并居中显示 */
    public void setCurrentItemInCenter(int item) {
        setCurrentItem(item, true);
    }

    /** 数据变化后刷新页面 */
    public void refreshPages() {
        if (getAdapter() != null) {
            // Without an adapter, only the layout request runs.
            getAdapter().notifyDataSetChanged();
        }
        requestLayout();
    }
}
