/*
 * Creates the concrete RecordEngine for a requested engine type and passes the shared arguments
 * through. Every type without its own case, including kAltemex and kEngineCt, falls to the default
 * AltemexEngine.
 */
package com.lanvifen.engine;

import android.content.Context;

import com.lanvifen.engine.chivox.ChivoxEngine;
import com.lanvifen.engine.singsound.SSoundEngine;
import com.lanvifen.engine.skegn.SkegnEngine;
import com.lanvifen.engine.altemex.AltemexEngine;

public class RecordEngineFactory {

    public enum RecordEngineType {
        kAltemex,
        kChivox,
        kSingSound,
        kSkegn,
        kEngineCt,
    }

    /**
     * type must be non-null, because a switch on a null enum throws NullPointerException. Every
     * path assigns an engine, so the result is never null.
     */
    public static RecordEngine create(RecordEngineType type, Context context, float scoreAdjust, String uid, String host, boolean enableOffline, RecordListener callback) {
        RecordEngine engine = null;
        switch (type) {
            case kSingSound:
                engine = new SSoundEngine(context, scoreAdjust, host, enableOffline, callback);
                break;
            case kSkegn:
                engine = new SkegnEngine(context, scoreAdjust, uid, host, enableOffline, callback);
                break;
            case kChivox:
                // This is the only engine built without scoreAdjust.
                engine = new ChivoxEngine(context, uid, host, enableOffline, callback);
                break;
            default:
                engine = new AltemexEngine(context, scoreAdjust, uid, host, enableOffline, callback);
                break;
        }
        return engine;
    }
}
