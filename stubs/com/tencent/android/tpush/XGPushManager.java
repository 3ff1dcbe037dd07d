// Stand-in for Tencent XG push (com.tencent.android.tpush), not served: no push service, so no notification was clicked.
package com.tencent.android.tpush;

import android.app.Activity;

public class XGPushManager {

    /** The push notification click that opened this activity; none without a push service. */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        return null;
    }

    public static void onActivityStoped(Activity activity) {
    }
}
