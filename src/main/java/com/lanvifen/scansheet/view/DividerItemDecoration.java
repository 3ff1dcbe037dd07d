/*
 * Draws a drawable between RecyclerView items and reserves room for it: getItemOffsets adds a gap
 * after each item, and onDraw paints the divider into that gap. Both use size(), so the gap and
 * the painted line have the same thickness.
 */
package com.lanvifen.scansheet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView 条目分隔线，用给定的 drawable 绘制。
 * orientation 为 LinearLayoutManager.VERTICAL(1) 时画在条目下方，HORIZONTAL(0) 时画在右侧。
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final Drawable divider;

    public DividerItemDecoration(Context context, int orientation, int drawableId) {
        this.orientation = orientation;
        // Both overrides check for a null drawable and in that case draw and reserve nothing.
        this.divider = ContextCompat.getDrawable(context, drawableId);
    }

    private boolean vertical() {
        // Any value other than VERTICAL is treated as horizontal.
        return orientation == LinearLayoutManager.VERTICAL;
    }

    /** 分隔线粗细：drawable 没有固有尺寸时为 1 像素 */
    private int size() {
        int size = vertical() ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
        // Drawables without a fixed size, such as a ColorDrawable, report -1 and so get 1 pixel.
        return size > 0 ? size : 1;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (vertical()) {
                // The line starts below the child's bottom margin, where getItemOffsets left the
                // gap. It spans the parent's width inside its padding.
                int top = child.getBottom() + lp.bottomMargin;
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                        top + size());
            } else {
                // In a horizontal list the line starts right of the child's right margin and spans
                // the parent's height inside its padding.
                int left = child.getRight() + lp.rightMargin;
                divider.setBounds(left, parent.getPaddingTop(), left + size(),
                        parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            outRect.set(0, 0, 0, 0);
        } else if (vertical()) {
            // Every item, the last one included, gets the gap below it.
            outRect.set(0, 0, 0, size());
        } else {
            outRect.set(0, 0, size(), 0);
        }
    }
}
