/*
 * Handles the choice made in an image-source dialog for an ImagePlugin host. Position 0 prepares a
 * camera capture into a new file under the image directory, and position 1 builds a gallery pick
 * intent; any other position does nothing. Each intent goes through host.dispatchIntent first.
 * After that, the host's callback context is marked pending so it can answer later.
 */
package com.alibaba.sdk.android.feedback.xblink.bridge.plugins;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.sdk.android.feedback.util.FileUtil;
import com.alibaba.sdk.android.feedback.xblink.util.DigestUtil;

import java.io.File;

class ImagePickerClickListener implements DialogInterface.OnClickListener {

    final ImagePlugin host;

    ImagePickerClickListener(ImagePlugin host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int position) {
        Intent intent;
        if (position == 0) {
            intent = new Intent("android.media.action.IMAGE_CAPTURE");
            // Makes sure the image directory exists; if a plain file occupies that path, it is
            // deleted and replaced by a directory so the camera can write into it.
            File file = new File(FileUtil.IMAGE_DIR);
            if (!file.exists()) {
                file.mkdirs();
            } else if (!file.isDirectory()) {
                file.delete();
                file.mkdirs();
            }
            // The file name is a digest of the current time in milliseconds, so each capture gets
            // a fresh name, and the path is kept on the host.
            host.capturePath = FileUtil.IMAGE_DIR + File.separator
                    + DigestUtil.digest("" + System.currentTimeMillis());
            intent.putExtra("output",
                    Uri.fromFile(new File(host.capturePath)));
            host.dispatchIntent(0, intent);
            // Without an Activity the camera cannot be started for a result, so the method returns
            // and the callback is not marked pending.
            if (host.context instanceof Activity) {
                // 4001 is the request code for the camera capture result
                ((Activity) host.context).startActivityForResult(intent,
                        4001);
                if (host.callbackContext == null) {
                    return;
                }
                host.callbackContext.markPending();
            } else {

                return;
            }
        } else if (position == 1) {
            intent = new Intent("android.intent.action.PICK",
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            host.dispatchIntent(1, intent);
            if (host.callbackContext == null) {
                return;
            }
            host.callbackContext.markPending();
        }
    }
}
