/*
 * Shares text or images to WeChat or QQ through the system send intent. Each public method picks a
 * package name and hands either text to shareText or a bitmap to shareImage, which first inserts
 * the image into the media store to get a content URI. Both paths end in start, which pins the
 * intent to that package and opens a chooser. The scene and type arguments are accepted but not
 * used.
 */
package com.lanvifen.scansheet.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.utils.ToastUtils;

/**
 * 分享到微信 / QQ。通过系统分享交给微信或 QQ 处理，
 * 好友/朋友圈(QQ 空间)由微信、QQ 自己的分享页选择；type/scene 0 为好友，1 为朋友圈/QQ 空间。
 */
public class ShareHelper {

    private static final String PKG_WX = "com.tencent.mm";
    private static final String PKG_QQ = "com.tencent.mobileqq";

    public static boolean isWxInstalled() {
        return isInstalled(PKG_WX);
    }

    public static boolean isQqInstalled() {
        return isInstalled(PKG_QQ);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is read as not
     * installed. The application instance supplies the package manager, so no activity is needed.
     */
    private static boolean isInstalled(String pkg) {
        try {
            MyApplication.getInstance().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 分享网页链接 */
    public static void shareToWx(Activity activity, int scene, String title, String desc, String url) {
        shareText(activity, PKG_WX, title, desc, url);
    }

    public static void shareToQq(Activity activity, int type, String title, String desc, String url) {
        shareText(activity, PKG_QQ, title, desc, url);
    }

    /** 分享本地图片 */
    public static void shareToWechat(Activity activity, String imagePath, int scene) {
        // decodeFile returns null for a missing or undecodable file, and shareImage turns that
        // null into a failure toast.
        shareImage(activity, PKG_WX, BitmapFactory.decodeFile(imagePath));
    }

    public static void shareToQq(Activity activity, String imagePath, int type) {
        shareImage(activity, PKG_QQ, BitmapFactory.decodeFile(imagePath));
    }

    public static void shareBitmapToWx(Context context, Bitmap bitmap) {
        shareImage(context, PKG_WX, bitmap);
    }

    public static void shareFileToQq(Context context, String path) {
        shareImage(context, PKG_QQ, BitmapFactory.decodeFile(path));
    }

    private static void shareText(Context context, String pkg, String title, String desc, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Title, description and URL are joined by newlines into one text body; a null desc shows
        // up as the text "null".
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + desc + "\n" + url);
        start(context, pkg, intent);
    }

    private static void shareImage(Context context, String pkg, Bitmap bitmap) {
        if (bitmap == null) {
            ToastUtils.showToast("分享失败");
            return;
        }
        // insertImage stores the bitmap in the shared image collection and returns its URI string,
        // or null on failure. Each share adds another image titled "share" there.
        String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "share", null);
        if (uri == null) {
            ToastUtils.showToast("分享失败");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        start(context, pkg, intent);
    }

    private static void start(Context context, String pkg, Intent intent) {
        // setPackage limits the match to the chosen app. If that app is missing, the chooser has
        // no target to offer.
        intent.setPackage(pkg);
        Intent chooser = Intent.createChooser(intent, "分享");
        // A non-Activity context cannot start an activity without FLAG_ACTIVITY_NEW_TASK, so the
        // flag is added only in that case.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // Any failure to start is logged and shown as the same failure toast instead of being
            // thrown to the caller.
            context.startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast("分享失败");
        }
    }
}
