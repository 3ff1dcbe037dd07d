/*
 * Uploads one recorded file for a user through UploadClient with type 2 and tag 24051. Without a
 * uid, it reports failure to the callback using the same tag.
 */
package com.lanvifen.engine;

import android.content.Context;

import com.lanvifen.http.NetworkRequest;

public class RecordUploader {

    private UploadClient client;
    private String uid;

    public RecordUploader(Context context, String uid) {
        client = new UploadClient(context);
        this.uid = uid;
    }

    public void upload(String filePath, NetworkRequest.OssCallback callback) {
        // The constructor always sets client, so in practice only a null uid takes this branch;
        // the callback must not be null.
        if (uid == null || client == null) {
            callback.onFailure(null, uid, "RecordUploader do not be initialized", 24051, 0L);
        } else {
            client.upload(uid, filePath, 2, 24051, callback);
        }
    }
}
