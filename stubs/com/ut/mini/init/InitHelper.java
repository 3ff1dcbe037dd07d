// Stand-in for Alibaba UT (com.ut.mini.init), not served: nothing to start.
package com.ut.mini.init;

public class InitHelper {
    private static final InitHelper INSTANCE = new InitHelper();

    public static InitHelper getInstance() {
        return INSTANCE;
    }

    public void onContextReady() {
    }
}
