// Stand-in for Alibaba UT log's global state (obfuscated com.alibaba.mtl.log.b_2), not served: keeps what it is given, sends nothing.
package com.alibaba.mtl.log;

import android.content.Context;

public class b_2 {
    private static final b_2 INSTANCE = new b_2();
    private Context context;
    private String appVersion;
    private boolean realTimeDebug;

    /** getInstance() */
    public static b_2 a() {
        return INSTANCE;
    }

    /** init(Context) */
    public void a(Context context) {
        this.context = context;
    }

    /** setAppVersion(String) */
    public void a(String appVersion) {
        this.appVersion = appVersion;
    }

    /** turnOffRealTimeDebug() */
    public void c() {
        realTimeDebug = false;
    }
}
