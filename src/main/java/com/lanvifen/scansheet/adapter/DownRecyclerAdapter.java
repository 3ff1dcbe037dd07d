/*
 * Lists downloaded audio in a RecyclerView whose rows are SlidingButtonView items that slide open
 * to show a delete button. The adapter tracks the single open row in openedView. A row reports
 * itself open through the sliding callbacks, the start of another row's opening closes it, and a
 * tap on row content while one is open only closes it. Clicks and deletes go to the hosting
 * Context, which must implement OnItemActionListener. removeItem drops a row and reports whether
 * the list is now empty.
 */
package com.lanvifen.scansheet.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.greendao.entity.DownAudioEntity;
import com.lanvifen.scansheet.utils.DisplayUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.view.SlidingButtonView;

import java.util.ArrayList;
import java.util.List;

/**
 * 已下载列表
 */

public class DownRecyclerAdapter extends RecyclerView.Adapter implements SlidingButtonView.SlidingButtonListener {

    private Context context;
    /**
     * The adapter's own list; setData empties it and copies the given entries in.
     */
    private List<DownAudioEntity> audioList = new ArrayList<>();
    private SlidingButtonView openedView;
    private OnItemActionListener listener;

    public DownRecyclerAdapter(Context context) {
        this.context = context;
        // The cast throws ClassCastException at construction if the Context does not implement
        // OnItemActionListener.
        this.listener = (OnItemActionListener) context;
    }

    /**
     * 列表条目（item）操作监听器
     */
    public interface OnItemActionListener {

        /**
         * 删除条目
         */
        void onItemDelete(View root, int position);

        /**
         * 点击条目
         */
        void onItemClick(View root, int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent leaves out the root layout params from the XML; the content
        // width is set in onBindViewHolder instead.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_down_audio, null);
        return new DownViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        DownViewHolder viewHolder = (DownViewHolder) holder;
        DownAudioEntity audio = audioList.get(position);
        viewHolder.titleView.setText(audio.getTitle());
        // Joins version and issue with a space, e.g. "V1" and "3" give "V1 3".
        viewHolder.issueView.setText(String.format("%s %s", audio.getVersion(), audio.getIssue()));
        // Making the content as wide as the screen keeps the row's other children off screen until
        // the row slides.
        viewHolder.contentLayout.getLayoutParams().width = DisplayUtils.getScreenWidth();
        viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While any row is open, a tap only closes it and is not reported as a click.
                if (hasOpenedItem()) {
                    closeOpenedItem();
                } else {
                    // The layout position is read at click time, because the bound position can be
                    // out of date after notifyItemRemoved.
                    int pos = viewHolder.getLayoutPosition();
                    listener.onItemClick(view, pos);
                }
            }
        });
        viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = viewHolder.getLayoutPosition();
                // The listener is called first, and the open row is closed afterwards.
                listener.onItemDelete(view, pos);
                if (hasOpenedItem()) {
                    closeOpenedItem();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return audioList.size();
    }

    public void setData(List<DownAudioEntity> list) {
        // Scrolls the open row back to its closed position before the data is replaced.
        if (openedView != null) {
            openedView.scrollTo(0, 0);
        }
        if (StringUtils.isNotEmpty(audioList)) {
            audioList.clear();
        }
        if (StringUtils.isNotEmpty(list)) {
            audioList.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * 移除条目
     *
     * @param position
     * @return boolean 是否为空
     */
    public boolean removeItem(int position) {
        // An out-of-range position leaves the list unchanged. The result is true when the list is
        // empty afterwards, whether or not anything was removed.
        if (StringUtils.isNotEmpty(audioList)) {
            if (position < audioList.size()) {
                audioList.remove(position);
                notifyItemRemoved(position);
            }
        }
        return StringUtils.isEmpty(audioList);
    }

    @Override
    public void onSlidingViewOpened(View view) {
        // Called by a row once it has slid open; it becomes the one tracked open row.
        openedView = (SlidingButtonView) view;
    }

    @Override
    public void onOtherSlidingViewOpened(SlidingButtonView slidingView) {
        // When another row starts opening, the tracked row is closed unless it is that same row.
        if (hasOpenedItem() && openedView != slidingView) {
            closeOpenedItem();
        }
    }

    class DownViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView issueView;
        private TextView deleteView;
        private ViewGroup contentLayout;

        public DownViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_paper_title);
            issueView = (TextView) itemView.findViewById(R.id.tv_paper_issue);
            deleteView = (TextView) itemView.findViewById(R.id.tv_down_audio_delete);
            contentLayout = (ViewGroup) itemView.findViewById(R.id.layout_content);

            // 将控制控件滑动事件传递给回调对象
            ((SlidingButtonView) itemView).setSlidingButtonListener(DownRecyclerAdapter.this);
        }
    }

    public Boolean hasOpenedItem() {
        return openedView != null;
    }

    /**
     * Closes the tracked row's menu and forgets it; does nothing when no row is open.
     */
    public void closeOpenedItem() {
        if (openedView != null) {
            openedView.closeMenu();
            openedView = null;
        }
    }
}
