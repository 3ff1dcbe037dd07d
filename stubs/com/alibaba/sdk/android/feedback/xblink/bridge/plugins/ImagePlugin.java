// Stand-in for Alibaba feedback xblink's image plugin (com.alibaba.sdk.android.feedback.xblink.bridge.plugins), not served:
// the state ImagePickerClickListener works on.
package com.alibaba.sdk.android.feedback.xblink.bridge.plugins;

import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.feedback.xblink.bridge.CallbackContext;

public class ImagePlugin {
    Context context;
    CallbackContext callbackContext;
    String capturePath;
    int requestType = -1;

    /** Notes which picker (0 camera, 1 gallery) the pending answer comes from. */
    void dispatchIntent(int type, Intent intent) {
        requestType = type;
    }
}
