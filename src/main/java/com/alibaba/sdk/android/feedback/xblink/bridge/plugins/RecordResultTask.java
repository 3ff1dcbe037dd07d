/*
 * Delivers a finished recording on the plugin's handler. If the plugin's recordState is still
 * "start", it clears the recording flag and fires an onTimeout event to the web view. That event
 * carries the audio data, duration and file path as JSON. Otherwise it sends the prepared
 * BridgeResult through the callback context's success path, when a context exists.
 */
package com.alibaba.sdk.android.feedback.xblink.bridge.plugins;

import com.alibaba.sdk.android.feedback.xblink.bridge.BridgeResult;
import com.alibaba.sdk.android.feedback.xblink.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class RecordResultTask implements Runnable {

    final String audioData;
    final int duration;
    final String audioFile;
    final BridgeResult result;
    final RecordCallback callback;

    RecordResultTask(RecordCallback callback, String audioData, int duration, String audioFile, BridgeResult result) {
        this.callback = callback;
        this.audioData = audioData;
        this.duration = duration;
        this.audioFile = audioFile;
        this.result = result;
    }

    @Override
    public void run() {
        // A result arriving while the state is still "start" is treated as a timeout, so it goes
        // out as an event instead of a callback reply.
        if ("start".equals(callback.plugin.recordState)) {
            Logger.debug("WXMediaRecorder", "onTimeout");
            callback.plugin.recording = false;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("event", "onTimeout");
                jsonObject.put("audioData", audioData);
                // Duration is sent as a string, the same form used in the BridgeResult.
                jsonObject.put("duration", String.valueOf(duration));
                jsonObject.put("audioFile", audioFile);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            callback.plugin.fireEvent(callback.plugin.callbackContext.getWebView(), jsonObject.toString());
            return;
        }

        if (callback.plugin.callbackContext != null) {
            Logger.debug("WXMediaRecorder", "mWVCallBackContext success");
            callback.plugin.callbackContext.success(result);
            return;
        }        
    }
}
