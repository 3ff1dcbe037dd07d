/*
 * Base for ListView-style adapters. It holds the data list and a LayoutInflater, answers count,
 * item and id from that list, and passes each getView call to the subclass's inflateItem along
 * with the list and the inflater.
 */
package com.lanvifen.scansheet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 基本列表适配器
 */

public abstract class BaseListAdapter<T> extends BaseAdapter {
    private LayoutInflater inflater = null;
    /**
     * Kept by reference, so changes the caller makes to the same list appear after
     * notifyDataSetChanged.
     */
    private List<T> data = null;

    public BaseListAdapter(Context context, List<T> data) {
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        // A position at or past the end, or any position when the list is null, gives null instead
        // of an exception.
        return position < (data == null ? 0 : data.size()) ? data.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return inflateItem(position, convertView, parent, data, inflater);
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, so ids move when items are inserted or removed.
        return position;
    }

    /**
     * 其它与添加内容部分自定义
     *
     * @param position
     * @param convertView
     * @param parent
     * @param data
     * @param inflater
     * @return View 由继承类定义。
     */
    public abstract View inflateItem(int position, View convertView, ViewGroup parent, List<T> data, LayoutInflater inflater);

}
