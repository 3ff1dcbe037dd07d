/*
 * Lists a paper's listening audio as resource cards. Each AudioEntity is bound by
 * PaperResourceHolder with the MP3 icon and its own title as the subtitle, under one title shared
 * by all rows. It reuses PaperDocAdapter's OnItemClickListener typed to AudioEntity. setData swaps
 * items and title together, then refreshes the whole list.
 */
package com.lanvifen.scansheet.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.entity.AudioEntity;

import java.util.ArrayList;

public class PaperHearingAdapter extends RecyclerView.Adapter {

    private ArrayList<AudioEntity> items;

    /**
     * Attached to rows only when they are bound, so it should be set before data is shown.
     */
    private PaperDocAdapter.OnItemClickListener<AudioEntity> itemClickListener;

    private String title;

    public PaperHearingAdapter() {
        items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindResourceHolder((PaperResourceHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // The int argument is the view type; every row uses the same card layout.
        return createResourceHolder(viewGroup, position);
    }

    public PaperResourceHolder createResourceHolder(ViewGroup parent, int viewType) {
        return new PaperResourceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_paper_resource_card, parent, false));
    }

    public void bindResourceHolder(PaperResourceHolder holder, final int position) {
        holder.setTitle(title);
        holder.bindAudio(items.get(position));
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the row is clicked, so the item passed matches the
                    // row's current place.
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
    public void setData(ArrayList<AudioEntity> items, String title) {
        this.title = title;
        this.items.clear();
        // Copies the entries into the adapter's own list; a null argument makes addAll throw
        // NullPointerException.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * 设置条目点击回调
     *
     * @param itemClickListener
     */
    public void setItemClickListener(PaperDocAdapter.OnItemClickListener<AudioEntity> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
