// Stand-in for base-rvadapter (com.zhy.adapter.recyclerview, app-modified fork), not served: wraps an adapter with header and
// footer views; the fork's a(int) (remove the footer at an index) and a(OnItemClickListener) (item clicks) keep the app's names.
package com.zhy.adapter.recyclerview.wrapper;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.List;

public class HeaderAndFooterWrapper<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int BASE_VIEW_TYPE = 100000;
    private final RecyclerView.Adapter mInnerAdapter;
    private final List<View> mHeaderViews = new ArrayList<>();
    private final List<View> mFootViews = new ArrayList<>();
    /** Every header/footer view ever added; its index gives the view a view type of its own. */
    private final List<View> mTypedViews = new ArrayList<>();

    public HeaderAndFooterWrapper(RecyclerView.Adapter adapter) {
        mInnerAdapter = adapter;
    }

    public void addHeaderView(View view) {
        mHeaderViews.add(view);
    }

    public void addFootView(View view) {
        mFootViews.add(view);
    }

    public int getFootersCount() {
        return mFootViews.size();
    }

    public void a(int footerIndex) {
        if (footerIndex >= 0 && footerIndex < mFootViews.size()) {
            mFootViews.remove(footerIndex);
        }
    }

    /** Item clicks of the wrapped adapter, with positions counted in this adapter (headers included). */
    public void a(MultiItemTypeAdapter.OnItemClickListener listener) {
        ((MultiItemTypeAdapter) mInnerAdapter).setOnItemClickListener(listener);
    }

    private View extraView(int position) {
        int inner = position - mHeaderViews.size();
        if (inner < 0) {
            return mHeaderViews.get(position);
        }
        inner -= mInnerAdapter.getItemCount();
        return inner >= 0 ? mFootViews.get(inner) : null;
    }

    @Override
    public int getItemViewType(int position) {
        View view = extraView(position);
        if (view == null) {
            return mInnerAdapter.getItemViewType(position - mHeaderViews.size());
        }
        if (!mTypedViews.contains(view)) {
            mTypedViews.add(view);
        }
        return BASE_VIEW_TYPE + mTypedViews.indexOf(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= BASE_VIEW_TYPE) {
            return new RecyclerView.ViewHolder(mTypedViews.get(viewType - BASE_VIEW_TYPE)) {
            };
        }
        return mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (extraView(position) == null) {
            mInnerAdapter.onBindViewHolder(holder, position - mHeaderViews.size());
        }
    }

    @Override
    public int getItemCount() {
        return mHeaderViews.size() + mInnerAdapter.getItemCount() + mFootViews.size();
    }
}
