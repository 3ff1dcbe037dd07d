// Stand-in for SwipeToLoadLayout (com.aspsine.swipetoloadlayout), not served: called when a push at the bottom asks for more items.
package com.aspsine.swipetoloadlayout;

public interface OnLoadMoreListener {
    void onLoadMore();
}
