// Stand-in for Alibaba feedback xblink (com.alibaba.sdk.android.feedback.xblink.bridge), not served: a JS call's result.
package com.alibaba.sdk.android.feedback.xblink.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeResult {
    private final JSONObject json = new JSONObject();

    public void addData(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setResult(String result) {
        addData("ret", result);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
