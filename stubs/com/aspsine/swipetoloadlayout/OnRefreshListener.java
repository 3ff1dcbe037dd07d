// Stand-in for SwipeToLoadLayout (com.aspsine.swipetoloadlayout), not served: called when a pull at the top asks for a refresh.
package com.aspsine.swipetoloadlayout;

public interface OnRefreshListener {
    void onRefresh();
}
