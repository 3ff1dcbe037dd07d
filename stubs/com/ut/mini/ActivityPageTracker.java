// Stand-in for Alibaba UT's page tracker (com.ut.mini), not served: tracks no pages.
package com.ut.mini;

import android.app.Activity;

public class ActivityPageTracker {
    private static final ActivityPageTracker INSTANCE = new ActivityPageTracker();

    public static ActivityPageTracker getInstance() {
        return INSTANCE;
    }

    public void pageAppear(Activity page) {
    }

    public void pageDisappear(Activity page) {
    }
}
