// Stand-in for Alibaba UT (com.ut.mini.dispatch), not served: dispatches nothing.
package com.ut.mini.dispatch;

import com.ut.mini.listener.ActivityStopListener;

public class ListenerRegistry {
    private static final ListenerRegistry INSTANCE = new ListenerRegistry();

    public static ListenerRegistry getInstance() {
        return INSTANCE;
    }

    public void addListener(ActivityStopListener listener) {
    }
}
