/*
 * RecyclerView adapter for a paper's answer documents. Each PaperAnswerBean is bound into a
 * resource card by PaperResourceHolder, with one title shared by all rows and the item's own title
 * as the subtitle. setData replaces the items and the title together. A click listener set before
 * binding receives the row view, its current position and the item.
 */
package com.lanvifen.scansheet.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.entity.PaperAnswerBean;

import java.util.ArrayList;

/**
 * 试卷文档资源列表适配器
 */

public class PaperDocAdapter extends RecyclerView.Adapter {

    /**
     * Generic row callback; PaperHearingAdapter also uses it, typed to AudioEntity.
     */
    public interface OnItemClickListener<T> {
        void onItemClick(View view, int position, T t);
    }


    private ArrayList<PaperAnswerBean> items;

    /**
     * One title for every row, set by setData.
     */
    private String title;

    private OnItemClickListener<PaperAnswerBean> itemClickListener;


    public PaperDocAdapter() {
        items = new ArrayList<>();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindResourceHolder((PaperResourceHolder) holder, position);
    }

    /**
     * The int argument is the view type, not a position; there is one row type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        return createResourceHolder(viewGroup, position);
    }

    public PaperResourceHolder createResourceHolder(ViewGroup parent, int viewType) {
        return new PaperResourceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_paper_resource_card, parent, false));
    }

    public void bindResourceHolder(PaperResourceHolder holder, final int position) {
        holder.bindAnswer(items.get(position));
        holder.setTitle(title);
        // The click handler is attached only at bind time, so rows bound before
        // setItemClickListener respond only after they are bound again.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position is read on click, because the bound position can be out
                    // of date after changes.
                    int position = holder.getAdapterPosition();
                    itemClickListener.onItemClick(holder.itemView, position, items.get(position));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * 设置数据
     *
     * @param items
     */
    public void setData(ArrayList<PaperAnswerBean> items, String title) {
        this.title = title;
        this.items.clear();
        // Entries are copied into the adapter's own list, so later changes to the caller's list
        // need another setData.
        this.items.addAll(items);
        notifyDataSetChanged();
    }


    /**
     * 设置条目点击回调
     *
     * @param itemClickListener
     */
    public void setItemClickListener(OnItemClickListener<PaperAnswerBean> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


}
