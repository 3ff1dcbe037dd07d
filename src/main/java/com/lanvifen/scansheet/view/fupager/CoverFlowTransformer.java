/*
 * Scales and fades each page by its distance from the centre. At offset 0 a page is full size and
 * opaque, and at 1 or more it has scale 0.85 and alpha 0.6, changing linearly in between.
 */
package com.lanvifen.scansheet.view.fupager;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 封面流效果：居中的页面原大，越往两边越小、越淡。
 */
public class CoverFlowTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.6f;

    @Override
    public void transformPage(View page, float position) {
        // ViewPager 的左右留白使居中页面的 position 偏移了 paddingLeft / 可用宽度，这里扣除
        if (page.getParent() instanceof ViewPager) {
            ViewPager pager = (ViewPager) page.getParent();
            // Example: width 800 with 100 px of padding on each side gives client 600, so position
            // drops by 100/600 ≈ 0.167.
            int client = pager.getMeasuredWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
            if (client > 0) {
                position -= (float) pager.getPaddingLeft() / client;
            }
        }
        // Offsets beyond one page are capped at 1, so farther pages keep the minimum scale and
        // alpha.
        float offset = Math.min(1f, Math.abs(position));
        float scale = 1 - offset * (1 - MIN_SCALE);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1 - offset * (1 - MIN_ALPHA));
    }
}
