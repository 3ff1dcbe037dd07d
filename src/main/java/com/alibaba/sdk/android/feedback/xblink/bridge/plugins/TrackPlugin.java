/*
 * Handles the "track" bridge action by parsing param as a JSON object and passing it to
 * Tracker.trackEvent. The "event" key supplies the event name and "duration" the duration. Every
 * other key becomes a string argument. Any other action returns false, while a parse failure is
 * only logged and still counts as handled.
 */
package com.alibaba.sdk.android.feedback.xblink.bridge.plugins;

import android.text.TextUtils;

import com.alibaba.sdk.android.feedback.util.Tracker;
import com.alibaba.sdk.android.feedback.xblink.bridge.BridgePlugin;
import com.alibaba.sdk.android.feedback.xblink.bridge.CallbackContext;
import com.alibaba.sdk.android.feedback.xblink.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class TrackPlugin extends BridgePlugin {
    @Override
    public boolean execute(String action, String param, CallbackContext callback) {

        if ("track".equals(action)) {

            try {
                JSONObject jsonObject = new JSONObject(param);
                Iterator<String> iterator = jsonObject.keys();

                Map<String, String> args = new HashMap<String, String>();
                String eventName = "";
                long duration = 0;
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Example: {"event":"click","duration":120,"page":"home"} gives eventName
                    // "click", duration 120 and args {page=home}.
                    if ("event".equals(key)) {
                        eventName = jsonObject.getString(key);
                    } else if ("duration".equals(key)) {
                        // optLong yields 0 when the value cannot be read as a number.
                        duration = jsonObject.optLong("duration");
                    } else {
                        args.put(key, jsonObject.getString(key));
                    }
                }

                // Without a non-empty event name nothing is tracked, yet true is still returned.
                if (!TextUtils.isEmpty(eventName)) {
                    Tracker.trackEvent(eventName, duration, args);
                }

            } catch (Exception e) {
                // Any failure here, such as invalid JSON, skips tracking completely, even if some
                // keys were already read.
                Logger.error("WXTrack", "parse data error");
            }

            Logger.debug("WXTrack", param);

        } else {
            return false;
        }

        return true;
    }
}
