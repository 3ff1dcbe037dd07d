/*
 * Holds the timing record for one online evaluation, serialized with Gson under the shown JSON
 * names; the constructor records the device brand and model, the OS release and the request text,
 * and setResult stamps the end time and copies the result id, leaving "-1" when the result is
 * null.
 */
package com.lanvifen.engine.skegn;

import android.os.Build;

import com.lanvifen.engine.RecordResult;
import com.google.gson.annotations.SerializedName;

public class HighLatencyData {
    @SerializedName("request")
    public String request;

    @SerializedName("recordId")
    public String recordId;

    /**
     * Not set here; the engine assigns it when recording stops, so endStamp minus beginStamp
     * measures the wait for the result.
     */
    @SerializedName("beginStamp")
    public long beginStamp;

    @SerializedName("endStamp")
    public long endStamp;

    @SerializedName("production")
    public String production;

    @SerializedName("os")
    public String os;

    public HighLatencyData(String request) {
        this.production = android.os.Build.BRAND + " " + android.os.Build.MODEL;
        this.os = android.os.Build.VERSION.RELEASE;
        this.request = request;
        this.recordId = "-1";
    }

    public void setResult(RecordResult result) {
        if (result != null) {
            this.recordId = result.id;
        }
        this.endStamp = System.currentTimeMillis();
    }
}
