// Stand-in for Alibaba UT (com.ut.mini.base.lifecycle), not served: tracks no lifecycle.
package com.ut.mini.base.lifecycle;

import com.ut.mini.listener.ActivityStopListener;

public class LifecycleCallbackRegistry {

    public static void register(ActivityStopListener listener) {
    }
}
