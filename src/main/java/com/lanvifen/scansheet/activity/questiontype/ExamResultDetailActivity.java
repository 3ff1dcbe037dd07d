/*
 * Extends an H5 page activity with two page-triggered events: shareEvent opens a share dialog
 * built from the event's params, and goback closes the screen. Each share target in the dialog
 * logs an analytics event, chosen between two id sets by isImmersionEnabled. It then writes the
 * supplied bitmap to a fixed file through saveBitmap and passes that path to ShareHelper for
 * WeChat or QQ. onActivityResult forwards successful results for two request codes to the Tencent
 * SDK before the base class handles them.
 */
package com.lanvifen.scansheet.activity.questiontype;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.lanvifen.scansheet.common.StoragePaths;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.listener.TencentUiListener;
import com.lanvifen.scansheet.helper.ShareHelper;
import com.lanvifen.scansheet.utils.FileUtils;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.view.dialog.ShareResultDialog;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExamResultDetailActivity extends BaseH5Activity implements View.OnClickListener {

    @Override
    public boolean customizedLocalEvent(String reqEvent, final String params) {
        LogUtils.d("customizedLocalEvent", "BaseH5Activity  " + reqEvent + "  " + params);
        // Returning true marks the event as handled here; any other event name goes to the base
        // class and its result is returned.
        switch (reqEvent) {
            case "shareEvent":
                // Both actions go through ThreadUtils.runOnMainThread, so the dialog is created
                // and finish runs on the main thread whatever thread delivered the event.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        sendThirdPrivacyPolicy(params);
                    }
                });
                break;
            case "goback":
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                break;
            default:
                return super.customizedLocalEvent(reqEvent, params);
        }
        return true;
    }
    private void sendThirdPrivacyPolicy(String params) {
        if (isImmersionEnabled()) {
            MobclickAgent.onEvent(activity, "syxs_2_57");
        } else {
            MobclickAgent.onEvent(activity, "syls_2_105");
        }
        // params is handed to the dialog, which supplies the bitmap to each share callback; the
        // same isImmersionEnabled flag picks the dialog variant and the event ids.
        ShareResultDialog shareResultDialog = new ShareResultDialog(activity, params, isImmersionEnabled());
        shareResultDialog.setShareListener(new ShareResultDialog.ShareListener() {
            @Override
            public void onShareWechat(Bitmap bitmap, String params) {
                if (isImmersionEnabled()) {
                    MobclickAgent.onEvent(activity, "syxs_2_58");
                } else {
                    MobclickAgent.onEvent(activity, "syls_2_106");
                }
                String p = saveBitmap(bitmap);
                // WeChat chat and moments use the same helper call and differ only in the last
                // argument, 0 here and 1 in onShareFriends; QQ and Qzone follow the same pattern
                // with shareToQq.
                ShareHelper.shareToWechat(activity, p, 0);
            }

            @Override
            public void onShareQq(Bitmap bitmap, String params) {
                if (isImmersionEnabled()) {
                    MobclickAgent.onEvent(activity, "syxs_2_60");
                } else {
                    MobclickAgent.onEvent(activity, "syls_2_108");
                }
                String p = saveBitmap(bitmap);
                ShareHelper.shareToQq(activity, p, 0);
            }

            @Override
            public void onShareFriends(Bitmap bitmap, String params) {
                if (isImmersionEnabled()) {
                    MobclickAgent.onEvent(activity, "syxs_2_59");
                } else {
                    MobclickAgent.onEvent(activity, "syls_2_107");
                }
                String p = saveBitmap(bitmap);
                ShareHelper.shareToWechat(activity, p, 1);
            }

            @Override
            public void onShareQzone(Bitmap bitmap, String params) {
                if (isImmersionEnabled()) {
                    MobclickAgent.onEvent(activity, "syxs_2_61");
                } else {
                    MobclickAgent.onEvent(activity, "syls_2_109");
                }
                String p = saveBitmap(bitmap);
                ShareHelper.shareToQq(activity, p, 1);
            }
        });
        shareResultDialog.show();
    }

    /**
     * Every share overwrites the same shareresult.png in StoragePaths.shareResultDir, so only the
     * latest image is kept on disk.
     */
    public String saveBitmap(Bitmap bitmap) {
        BufferedOutputStream stream = null;
        File image = null;
        try {
            FileUtils.createDir(StoragePaths.shareResultDir);
            image = new File(StoragePaths.shareResultDir, "shareresult.png");
            if (!image.exists()) {
                image.createNewFile();
            }
            stream = new BufferedOutputStream(new FileOutputStream(image));
            // The bitmap is recycled in the finally block after the stream is closed, so it cannot
            // be drawn again; if opening the stream fails, the bitmap is left unrecycled.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.flush();
                    stream.close();
                    bitmap.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // image is set before the stream opens, so its path is returned even if writing fails
        // later; an empty string comes back only when an exception occurs before the File is
        // created.
        if (image != null)
            return image.getAbsolutePath();
        return "";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        //QQ分享和QQ空间分享的回调
        if (resultCode == RESULT_OK && (requestCode == 10103 || requestCode == 10104)) {
            Tencent.onActivityResultData(requestCode, resultCode, data, new TencentUiListener());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
