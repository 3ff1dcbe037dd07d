/*
 * Receives recorder outcomes for an AudioRecordPlugin and hands the resulting callback work to the
 * plugin's handler as posted tasks. On error it records a tracking event and posts a
 * RecordFailureTask. On success it reads the recorded file, Base64-encodes it, and packs the data,
 * duration and path into a BridgeResult. That result is then posted in a RecordResultTask. onStart
 * does nothing.
 */
package com.alibaba.sdk.android.feedback.xblink.bridge.plugins;

import android.util.Base64;

import com.alibaba.sdk.android.feedback.util.ActionCallback;
import com.alibaba.sdk.android.feedback.util.Tracker;
import com.alibaba.sdk.android.feedback.xblink.bridge.BridgeResult;
import com.alibaba.sdk.android.feedback.xblink.util.Logger;

import java.io.File;
import java.io.IOException;

class RecordCallback implements ActionCallback {

    final AudioRecordPlugin plugin;

    RecordCallback(AudioRecordPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onStart(int errorCode) {
    }

    @Override
    public void onError(int errorCode, String errorInfo) {
        Tracker.trackError("err_record", "record failed code=" + errorCode + " info=" + errorInfo);
        plugin.handler.post(new RecordFailureTask(this));
    }

    @Override
    public void onSuccess(Object... data) {
        Logger.debug("WXMediaRecorder", "mRecordCallback onSuccess");
        // The payload must be exactly [file path as String, duration]; any other shape is dropped
        // without a reply.
        if (data == null) {
            return;
        }
        if (data.length != 2) {
            return;
        }
        if (!(data[0] instanceof String)) {
            return;
        }
        String audioFile = (String) data[0];
        // The second element is cast to Integer, so it must carry an Integer.
        int duration = (Integer) data[1];
        try {
            byte[] result = plugin.readFile(new File(audioFile));
            final BridgeResult mWVResult = new BridgeResult();

            // Base64.DEFAULT breaks lines every 76 characters; removing \r and \n gives one
            // continuous string for the web page.
            String audioData = new String(Base64.encode(result, Base64.DEFAULT)).replaceAll("[\r|\n]", "");
            mWVResult.addData("audioData", audioData);
            mWVResult.addData("duration", String.valueOf(duration));
            mWVResult.addData("audioFile", audioFile);

            plugin.handler.post(new RecordResultTask(this, audioData, duration, audioFile, mWVResult));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
