/*
 * Parses each JSON string handed to onResult and sends it down one of three paths: error objects,
 * voice-activity and sound-intensity updates, or scoring results. Scoring results are either final
 * or partial, depending on the eof field. The class keeps no state of its own. It reads
 * vadEnabled, engineHandle and coreProvideType from BaseSingEngine, and it reports through that
 * class's dispatch and notify helpers.
 */
package com.xs;

import android.content.Context;

import com.constraint.CoreProvideTypeEnum;
import com.tt.SSound;
import com.xs.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StandardResultEngine extends BaseSingEngine {

    private StandardResultEngine(Context context) {
        super(context);
    }

    public static StandardResultEngine create(Context context) {
        return new StandardResultEngine(context);
    }

    @Override
    protected void onResult(String result) {
        long timeSt = System.currentTimeMillis();
        LogUtil.info("BaseSingEngine", "standard ssoundCallBack: start " + result + "  thread:" + Thread.currentThread().getId());
        try {
            JSONObject jsonObject = new JSONObject(result);
            // errId is tested first, so an object that carries both errId and vad_status is
            // handled only as an error.
            if (jsonObject.has("errId")) {
                recordError(result);
                // Recording is stopped on error only when VAD is on; the error is dispatched
                // either way.
                if (vadEnabled) {
                    stopRecord();
                }
                dispatchError(result);
            } else if (jsonObject.has("vad_status") || jsonObject.has("sound_intensity")) {
                // optInt yields 0 for a missing key, so an object with only sound_intensity gives
                // vadStatus 0 and neither VAD branch below runs.
                int vadStatus = jsonObject.optInt("vad_status");
                LogUtil.warn("vad_status", vadStatus + "");
                notifySoundIntensity(jsonObject.optInt("sound_intensity"));
                // Status 2 stops recording before notifying; status 3 only notifies the timeout
                // and does not stop recording here.
                if (vadStatus == 2 && vadEnabled) {
                    stopRecord();
                    notifyVadStop();
                }
                if (vadStatus == 3 && vadEnabled) {
                    notifyVadTimeout();
                }
                LogUtil.info("MainActivity_Log", "vad_status: " + jsonObject.optInt("vad_status"));
            } else {
                // A missing eof counts as a final result; eof 1 is final and any other value, for
                // example 0, is dispatched as partial.
                if (jsonObject.has("eof")) {
                    if (jsonObject.optInt("eof") == 1) {
                        //成功返回结果
                        dispatchResult(jsonObject);
                        notifyStatus(0, "success");
                        //如果使用的是SSound保存的日志，需要打印json格式
                        logResult(jsonObject);
                    } else {
                        dispatchPartialResult(jsonObject);
                    }
                } else {
                    //成功返回结果
                    dispatchResult(jsonObject);
                    notifyStatus(0, "success");
                    //如果使用的是SSound保存的日志，需要打印json格式
                    logResult(jsonObject);
                }
            }
        } catch (JSONException e) {
            // Text that is not valid JSON is reported as status 70001, and the raw string is also
            // written to the native log through engineHandle.
            notifyStatus(70001, "server result string error");
            LogUtil.info("MainActivity_Log", "result: " + result);
            SSound.ssound_log(engineHandle, "Error resault can't covert to json: " + result);
            e.printStackTrace();
        }
        LogUtil.info("BaseSingEngine", "standard ssoundCallBack: end   thread:" + Thread.currentThread().getId() + "  time:  " + (System.currentTimeMillis() - timeSt));
    }

    /**
     * Writes the final JSON to the native log only when coreProvideType equals the NATIVE value; a
     * null type skips logging.
     */
    private void logResult(JSONObject jsonObject) {
        if (coreProvideType != null) {
            if (coreProvideType.equals(CoreProvideTypeEnum.NATIVE.getValue())) {
                SSound.ssound_log(engineHandle, jsonObject.toString());
            }
        }
    }
}
