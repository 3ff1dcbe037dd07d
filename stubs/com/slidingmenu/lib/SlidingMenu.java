// Stand-in for SlidingMenu (com.slidingmenu.lib, jfeinstein10), not served: takes over the activity's content and slides it aside to
// show a menu layout behind it (mode 0 = menu on the left, 1 = right); swipes (from the edge in touch mode 0, anywhere in mode 1) or
// toggle() open/close it; the menu fades in by the fade degree and the content left in view is dimmed by the offset fade degree.
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int SLIDING_CONTENT = 1;
    private static final int RIGHT = 1, TOUCHMODE_MARGIN = 0, TOUCHMODE_FULLSCREEN = 1;
    private final FrameLayout mBehind, mAbove;
    private final Paint mScrim = new Paint();
    private int mMode, mTouchModeAbove, mShadowWidth, mBehindOffset;
    private Drawable mShadow;
    private boolean mFadeEnabled, mSlidingEnabled = true, mOpen, mTracking;
    private float mFadeDegree, mOffsetFadeDegree, mDownX, mDownY;
    private OnOpenListener mOpenListener;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBehind.setVisibility(INVISIBLE);
    }

    public interface OnOpenListener {
        void onOpen();
    }

    public void setMode(int mode) {
        mMode = mode;
        setBehindOffset(mBehindOffset);
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        mShadow = getContext().getDrawable(resId);
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
        // Any mode other than RIGHT, including the library's left-and-right mode 2, lays the
        // single menu out on the left, and this stub has no secondary menu.
        lp.leftMargin = mMode == RIGHT ? offset : 0;
        lp.rightMargin = mMode == RIGHT ? 0 : offset;
        mBehind.setLayoutParams(lp);
    }

    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setOffsetFadeDegree(float degree) {
        mOffsetFadeDegree = degree;
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setMenu(int layoutRes) {
        mBehind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, mBehind, true);
    }

    /** Moves the activity's content (SLIDING_CONTENT) or its whole window content into this view. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup host = slideStyle == SLIDING_CONTENT ? (ViewGroup) activity.findViewById(android.R.id.content)
                : (ViewGroup) activity.getWindow().getDecorView();
        while (host.getChildCount() > 0) {
            View child = host.getChildAt(0);
            host.removeViewAt(0);
            mAbove.addView(child, child.getLayoutParams());
        }
        host.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void toggle() {
        slide(!mOpen);
    }

    private float openDistance() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private void slide(final boolean open) {
        mOpen = open;
        mBehind.setVisibility(VISIBLE);
        if (open && mOpenListener != null) mOpenListener.onOpen();
        ValueAnimator animator = ValueAnimator.ofFloat(mAbove.getTranslationX(), open ? (mMode == RIGHT ? -1 : 1) * openDistance() : 0);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAbove.setTranslationX((Float) animation.getAnimatedValue());
                float fraction = openDistance() == 0 ? 0 : Math.abs(mAbove.getTranslationX()) / openDistance();
                mBehind.setAlpha(mFadeEnabled ? 1 - mFadeDegree * (1 - fraction) : 1);
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mOpen) mBehind.setVisibility(INVISIBLE);
            }
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float x = mAbove.getTranslationX();
        if (x == 0) return;
        int edge = (int) (x > 0 ? x : getWidth() + x);
        if (mShadow != null) {
            mShadow.setBounds(x > 0 ? edge - mShadowWidth : edge, 0, x > 0 ? edge : edge + mShadowWidth, getHeight());
            mShadow.draw(canvas);
        }
        float fraction = openDistance() == 0 ? 0 : Math.min(1, Math.abs(x) / openDistance());
        mScrim.setColor(Color.argb((int) (255 * mOffsetFadeDegree * fraction), 0, 0, 0));
        canvas.drawRect(x > 0 ? edge : 0, 0, x > 0 ? getWidth() : edge, getHeight(), mScrim);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            float fromEdge = mMode == RIGHT ? getWidth() - mDownX : mDownX;
            boolean onContent = mMode == RIGHT ? mDownX < getWidth() - openDistance() : mDownX > openDistance();
            mTracking = mOpen ? onContent : mTouchModeAbove == TOUCHMODE_FULLSCREEN
                    || (mTouchModeAbove == TOUCHMODE_MARGIN && fromEdge < 48 * getResources().getDisplayMetrics().density);
            return mOpen && mTracking;
        }
        float dx = ev.getX() - mDownX;
        return mTracking && ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop() && Math.abs(dx) > Math.abs(ev.getY() - mDownY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTracking) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float towardsOpen = (ev.getX() - mDownX) * (mMode == RIGHT ? -1 : 1);
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (!mOpen && towardsOpen > slop) slide(true);
            else if (mOpen && towardsOpen < slop) slide(false);
            mTracking = false;
        }
        return true;
    }
}
