// Stand-in for SwipeToLoadLayout (com.aspsine.swipetoloadlayout), not served: a vertical layout of header (id swipe_refresh_header),
// target (id swipe_target) and footer (id swipe_load_more_footer); pulling down at the target's top refreshes, pushing up at its end
// loads more; the header/footer show while refreshing/loading.
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class SwipeToLoadLayout extends LinearLayout {
    private View mHeader, mTarget, mFooter;
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private boolean mRefreshEnabled = true, mLoadMoreEnabled = true, mRefreshing, mLoadingMore;
    private final int mTriggerDistance;
    private float mDownY;
    private boolean mDragging;

    public SwipeToLoadLayout(Context context) {
        this(context, null);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The drag that triggers a refresh or load is fixed at six touch slops and cannot be set;
        // the library reads its trigger offsets from attributes, which are at least the header's
        // and footer's heights.
        mTriggerDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 6;
    }

    private View child(String idName) {
        int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
        return id == 0 ? null : findViewById(id);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHeader = child("swipe_refresh_header");
        mTarget = child("swipe_target");
        mFooter = child("swipe_load_more_footer");
        for (int i = 0; mTarget == null && i < getChildCount(); i++) {
            if (getChildAt(i) != mHeader && getChildAt(i) != mFooter) mTarget = getChildAt(i);
        }
        showStatus();
    }

    private void showStatus() {
        if (mHeader != null) mHeader.setVisibility(mRefreshing ? VISIBLE : GONE);
        if (mFooter != null) mFooter.setVisibility(mLoadingMore ? VISIBLE : GONE);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    public void setRefreshEnabled(boolean enabled) {
        mRefreshEnabled = enabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        mLoadMoreEnabled = enabled;
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshing == mRefreshing || (refreshing && (!mRefreshEnabled || mLoadingMore))) return;
        mRefreshing = refreshing;
        showStatus();
        if (refreshing && mRefreshListener != null) mRefreshListener.onRefresh();
    }

    public void setLoadingMore(boolean loadingMore) {
        if (loadingMore == mLoadingMore || (loadingMore && (!mLoadMoreEnabled || mRefreshing))) return;
        mLoadingMore = loadingMore;
        showStatus();
        if (loadingMore && mLoadMoreListener != null) mLoadMoreListener.onLoadMore();
    }

    /** Follows a gesture; true while it is a pull at the top or a push at the end of the target. */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                // Nothing moves while the finger drags here; the library scrolls the header or
                // footer and the target along with the finger.
                mDragging = !mRefreshing && !mLoadingMore && mTarget != null
                        && Math.abs(dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && ((dy > 0 && mRefreshEnabled && !mTarget.canScrollVertically(-1))
                        || (dy < 0 && mLoadMoreEnabled && !mTarget.canScrollVertically(1)));
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    float distance = ev.getY() - mDownY;
                    if (distance >= mTriggerDistance) setRefreshing(true);
                    else if (-distance >= mTriggerDistance) setLoadingMore(true);
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return ev.getActionMasked() != MotionEvent.ACTION_UP && track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return track(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }
}
