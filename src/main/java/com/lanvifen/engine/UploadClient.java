/*
 * Thin wrapper that forwards a file upload to NetworkRequest.requestOss. It reuses one
 * NetworkRequest, built with an empty string and false.
 */
package com.lanvifen.engine;

import android.content.Context;

import com.lanvifen.http.NetworkRequest;

import java.util.HashMap;

public class UploadClient {

    private NetworkRequest client;

    public UploadClient(Context context) {
        client = new NetworkRequest(context,"", false);
    }

    public void upload(String userId, String filePath, int type, int tag, NetworkRequest.OssCallback ossCallback) {
        // A new empty parameter map is built for each upload, so no extra fields are sent.
        HashMap<String, String> params = new HashMap<>();
        client.requestOss(userId, false, params, filePath, type, tag, ossCallback);
    }

}
