// Stand-in for Alibaba's AppMonitor (com.alibaba.mtl.appmonitor), not served: monitors nothing.
package com.alibaba.mtl.appmonitor;

import android.app.Application;

public class AppMonitor {

    /** init(Application) */
    public static void a(Application application) {
    }

    /** setRequestAuthInfo(isSecurity, appKey, appSecret, authCode) */
    public static void a(boolean security, String appKey, String appSecret, String authCode) {
    }

    /** setChannel(String) */
    public static void a(String channel) {
    }
}
