/*
 * Pager adapter in which each View in pageViews is one page. The View is added to the container
 * when its page is created, returned as the page key, and removed when the page is destroyed.
 */
package com.lanvifen.scansheet.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录选择页面适配器
 */
public class LoginSelectAdapter extends PagerAdapter {
    /**
     * A View can have only one parent at a time, so each View should appear in this list only
     * once.
     */
    private List<View> pageViews = new ArrayList<>();

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View pageView = pageViews.get(position);
        container.addView(pageView);
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        container.removeView((View) obj);
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // The page View itself is the key returned by instantiateItem, so an identity check is
        // enough.
        return view == obj;
    }
}
