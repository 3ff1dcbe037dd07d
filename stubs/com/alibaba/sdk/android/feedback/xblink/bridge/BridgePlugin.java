// Stand-in for Alibaba feedback xblink (com.alibaba.sdk.android.feedback.xblink.bridge), not served: a JS bridge plugin.
package com.alibaba.sdk.android.feedback.xblink.bridge;

public abstract class BridgePlugin {

    /** Runs a JS call; returns false when the action is not this plugin's. */
    public abstract boolean execute(String action, String params, CallbackContext callback);
}
