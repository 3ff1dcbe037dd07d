// Stand-in for the SingSound SDK's engine base (com.xs.BaseSingEngine), proprietary: hands the core's messages to the
// app's ResultListener (obfuscated interface c).
package com.xs;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public abstract class BaseSingEngine {
    protected final Context context;
    protected boolean vadEnabled;
    protected long engineHandle;
    protected String coreProvideType;
    protected c listener;

    protected BaseSingEngine(Context context) {
        this.context = context;
    }

    /** One JSON message from the evaluation core. */
    protected abstract void onResult(String result);

    protected void recordError(String result) {
        Log.w("BaseSingEngine", "error: " + result);
    }

    /** Stops taking audio. */
    protected void stopRecord() {
        if (listener != null) listener.onRecordStop();
    }

    protected void dispatchError(String result) {
        JSONObject json;
        try {
            json = new JSONObject(result);
        } catch (Exception e) {
            json = new JSONObject();
        }
        notifyStatus(json.optInt("errId", -1), json.optString("error", result));
    }

    protected void notifySoundIntensity(int intensity) {
        if (listener != null) listener.onUpdateVolume(intensity);
    }

    protected void notifyVadStop() {
        if (listener != null) listener.onBackVadTimeOut();
    }

    protected void notifyVadTimeout() {
        if (listener != null) listener.onFrontVadTimeOut();
    }

    protected void dispatchResult(JSONObject result) {
        if (listener != null) listener.onResult(result);
    }

    /** Intermediate results are not passed on: the listener only takes the final one. */
    protected void dispatchPartialResult(JSONObject result) {
    }

    protected void notifyStatus(int code, String message) {
        if (listener != null) listener.onEnd(code, message);
    }

    /** ResultListener. */
    public interface c {
        void onBegin();

        void onResult(JSONObject result);

        void onEnd(int code, String message);

        void onUpdateVolume(int volume);

        void onFrontVadTimeOut();

        void onBackVadTimeOut();

        void onRecordLengthOut();

        void onReady();

        void onRecordingBuffer(byte[] buffer, int size);

        void onRecordStop();

        void onPlayCompeleted();
    }
}
