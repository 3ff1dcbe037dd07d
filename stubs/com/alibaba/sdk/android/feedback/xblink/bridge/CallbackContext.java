// Stand-in for Alibaba feedback xblink (com.alibaba.sdk.android.feedback.xblink.bridge), not served: answers a JS call;
// no feedback page runs here, so answers are only logged.
package com.alibaba.sdk.android.feedback.xblink.bridge;

import android.webkit.WebView;

import com.alibaba.sdk.android.feedback.xblink.util.Logger;

public class CallbackContext {
    private final WebView webView;
    private boolean pending;

    public CallbackContext(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    /** The answer comes later (after an activity result). */
    public void markPending() {
        pending = true;
    }

    public void success(BridgeResult result) {
        pending = false;
        Logger.debug("CallbackContext", "success " + result);
    }

    public void error(BridgeResult result) {
        pending = false;
        Logger.debug("CallbackContext", "error " + result);
    }
}
