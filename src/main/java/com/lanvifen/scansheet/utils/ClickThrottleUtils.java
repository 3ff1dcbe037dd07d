/*
 * Reports whether a call comes within a given interval of the previous call, counted across the
 * whole app.
 */
package com.lanvifen.scansheet.utils;

/**
 * Description : 点击节流处理类
 *
 */

public class ClickThrottleUtils {

    private static long lastTime;

    /**
     * lastTime在调用完成时修改 默认为0
     *
     * @param interval 时间节流阈
     * @return 是否节流了操作
     */
    public synchronized static boolean isTooFrequent(long interval) {
        long currentTime = System.currentTimeMillis();
        // lastTime is updated even when a call is throttled, so with interval 500, calls at 1000,
        // 1300 and 1700 ms give false, true, true.
        if (currentTime - lastTime < interval) {
            lastTime = currentTime;
            return true;
        }
        lastTime = currentTime;
        return false;
    }
}
