/*
 * Gives a view press feedback: on touch it shrinks to 90% around its center, and on release it
 * grows back, each over 200 ms. A single static flag tracks whether a press is in progress, and it
 * is shared by every view given this listener.
 */
package com.lanvifen.scansheet.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Description : 控件点击动画
 *
 */

public class ButtonScaleUtils {
    /**
     * Shared across all targets; it keeps repeated ACTION_MOVE events from restarting the shrink
     * animation.
     */
    private static boolean isPressed; //判断是否按下了

    /**
     * 按钮点击动画效果
     *
     * @param target
     */
    public static void setScaleOnTouch(final View target) {
        //按下动画
        final ScaleAnimation downAnim = new ScaleAnimation(
                1f, 0.9f, 1f, 0.9f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Fill-after holds the view at 90% until the release animation replaces it.
        downAnim.setFillAfter(true);
        downAnim.setDuration(200);
        // Stops any animation already running on the view before the new listener is installed.
        if (target.getAnimation() != null) {
            target.getAnimation().cancel();
        }
        //松开动画
        final ScaleAnimation upAnim = new ScaleAnimation(
                0.9f, 1f, 0.9f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        upAnim.setFillAfter(true);
        upAnim.setDuration(200);
        target.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.isClickable() && v.isEnabled()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            // Keeps a parent such as a scrolling container from taking over the
                            // gesture while the view is pressed.
                            target.getParent().requestDisallowInterceptTouchEvent(true);
                            if (!isPressed) {
                                if (target.getAnimation() != null) {
                                    target.getAnimation().cancel();
                                }
                                target.startAnimation(downAnim);
                            }
                            isPressed = true;
                            break;
                        case android.view.MotionEvent.ACTION_UP:
                            target.getParent().requestDisallowInterceptTouchEvent(false);
                            isPressed = false;
                            if (target.getAnimation() != null) {
                                target.getAnimation().cancel();
                            }
                            target.startAnimation(upAnim);
                            break;
                    }
                    // Returning false lets the view's own click handling still receive the events.
                    return false;
                } else {
                    // Disabled or non-clickable views consume the touch without animating.
                    return true;
                }
            }
        });
    }
}
