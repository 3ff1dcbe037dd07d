// Stand-in for Alibaba feedback xblink's audio record plugin (com.alibaba.sdk.android.feedback.xblink.bridge.plugins), not
// served: the state RecordCallback and its tasks work on.
package com.alibaba.sdk.android.feedback.xblink.bridge.plugins;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.sdk.android.feedback.xblink.bridge.CallbackContext;
import com.alibaba.sdk.android.feedback.xblink.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioRecordPlugin {
    final Handler handler = new Handler(Looper.getMainLooper());
    CallbackContext callbackContext;
    String recordState;
    boolean recording;

    byte[] readFile(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; off += n) {
            }
            return data;
        } finally {
            in.close();
        }
    }

    /** Sends an event to the page; no feedback page runs here, so it is only logged. */
    void fireEvent(WebView webView, String event) {
        Logger.debug("AudioRecordPlugin", event);
    }
}
