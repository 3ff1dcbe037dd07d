/*
 * Runs on the plugin's handler after a recording error and reports a result marked HY_FAILED
 * through the plugin's callback context. It does nothing when no context is set.
 */
package com.alibaba.sdk.android.feedback.xblink.bridge.plugins;

import com.alibaba.sdk.android.feedback.xblink.bridge.BridgeResult;

class RecordFailureTask implements Runnable {

    final RecordCallback callback;

    RecordFailureTask(RecordCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        BridgeResult mWVResult = new BridgeResult();
        mWVResult.setResult("HY_FAILED");
        if (callback.plugin.callbackContext != null) {
            callback.plugin.callbackContext.error(mWVResult);
        }
    }
}
