/*
 * Pager adapter for guide pages, each page being one ImageView from the list given to the
 * constructor. instantiateItem attaches the image to the pager and returns it as the page key, and
 * destroyItem detaches it again.
 */
package com.lanvifen.scansheet.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * 引导页适配器
 */

public class NavigatePageAdapter extends PagerAdapter {

    /**
     * Kept by reference, and getCount reads its size on every call, so it must not be null.
     */
    private List<ImageView> pageImages;

    public NavigatePageAdapter(List<ImageView> imageViews) {
        pageImages = imageViews;
    }

    @Override
    public int getCount() {
        return pageImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the ImageView itself as the key.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Detaching lets the same ImageView be added again when its page returns, since a View can
        // have only one parent.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView images = pageImages.get(position);
        container.addView(images);
        return images;
    }

}
