/*
 * Keeps a reference to its ImagePlugin host and declares no methods of its own.
 */
package com.alibaba.sdk.android.feedback.xblink.bridge.plugins;

import com.alibaba.sdk.android.feedback.xblink.view.ViewCallback;

class PluginViewListener implements ViewCallback {

    final ImagePlugin host;

    PluginViewListener(ImagePlugin host) {
        this.host = host;
    }
}
