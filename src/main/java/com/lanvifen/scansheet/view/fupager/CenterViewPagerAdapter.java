/*
 * Serves a fixed list of prebuilt views as pager pages, and each page object is the view itself.
 * The list is stored by reference, not copied, so a caller that changes it must call
 * notifyDataSetChanged.
 */
package com.lanvifen.scansheet.view.fupager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 以现成的 View 列表作为页面的适配器。
 */
public class CenterViewPagerAdapter<T extends View> extends PagerAdapter {

    private final List<T> views;

    public CenterViewPagerAdapter(Context context, List<T> views) {
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        this.views = views == null ? new ArrayList<T>() : views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        T view = views.get(position);
        // Detaching a view that still has a parent avoids the IllegalStateException that addView
        // throws for a child that already has a parent.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
