/*
 * Serves the "getMsgId" bridge action by returning a 64-bit id built from the current second, a
 * fixed marker byte and a wrapping 16-bit counter. The counter is static and shared by every
 * instance.
 */
package com.alibaba.sdk.android.feedback.xblink.bridge.plugins;

import com.alibaba.sdk.android.feedback.xblink.bridge.BridgePlugin;
import com.alibaba.sdk.android.feedback.xblink.bridge.BridgeResult;
import com.alibaba.sdk.android.feedback.xblink.bridge.CallbackContext;

public class MessageIdPlugin extends BridgePlugin {
    /**
     * Goes from 32767 to -32768 on overflow; toUnsigned maps that to 32768, so the low 16 bits
     * cycle through 0..65535.
     */
    private static short sequence = 0;

    private static int toUnsigned(final short value) {
        return 0xFFFF & value;
    }

    // Seconds since the epoch shifted into the upper bits, a fixed 0x57 marker byte and a 16-bit sequence.
    public synchronized static long generateMsgId() {
        // Example: at second 1 with sequence 0 the id is 0x5700000000010000. The all-ones mask
        // changes nothing.
        return ((System.currentTimeMillis() / 1000) << 16 & 0xFFFFFFFFFFFFFFFFL)
                | 0x5700000000000000L
                | toUnsigned(sequence++);
    }

    public synchronized void replyMsgId(CallbackContext callback, String params) {
        BridgeResult result = new BridgeResult();
        result.addData("msgId", String.valueOf(generateMsgId()));
        if (callback != null) {
            callback.success(result);
        }
    }

    @Override
    public boolean execute(String action, String params, CallbackContext callback) {
        // params is ignored. Returning false for other actions tells the caller this plugin did
        // not handle them.
        if ("getMsgId".equals(action)) {
            replyMsgId(callback,params);
        } else {
            return false;
        }
        return true;
    }
}
