/*
 * Parses the JSON returned by the update check and, when it offers a newer version, shows one of
 * two dialogs. If a matching package is already on disk it shows an install prompt; otherwise it
 * shows an update prompt whose confirm starts DownService with the download url. The constructor
 * does all the work: isDownloaded picks the dialog, createDialog builds either one, and install
 * hands the file to the system installer. Both dialogs are kept in fields so that dismissDialogs
 * can close them later.
 */
package com.lanvifen.scansheet.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.lanvifen.scansheet.common.StoragePaths;
import com.lanvifen.scansheet.view.dialog.UpdateDialog;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 处理 app/checkupdate 的结果：有新版本时弹出更新提示，确认后由 DownService 下载安装；
 * 新版本安装包已下载过则直接提示安装。
 * 返回字段：versionCode(新版本号)、versionName、url(安装包地址)、content(更新说明，按行分隔)、isForce(1 为强制更新)
 */
public class UpdateUtils {

    private final Activity activity;
    private UpdateDialog updateDialog;
    private UpdateDialog installDialog;

    public UpdateUtils(Context context, String result) {
        // The cast requires an Activity; any other Context throws ClassCastException here.
        this.activity = (Activity) context;
        JSONObject data;
        try {
            data = new JSONObject(result);
        } catch (Exception e) {
            e.printStackTrace();
            // Unparseable JSON ends the constructor with no dialog and no saved check date.
            return;
        }
        final String url = data.optString("url");
        int versionCode = data.optInt("versionCode");
        // Only the value 1 forces an update. A missing field reads as 0, so the update is not
        // forced.
        boolean force = data.optInt("isForce") == 1;
        if (!force) {
            // 非强制更新一天只检查一次
            SpUtils.putString("sp_update_latest_check", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
        }
        // A missing versionCode reads as 0 and so is never newer. For example, server 12 against
        // installed 12 stops here, while 13 continues.
        if (StringUtils.isEmpty(url) || versionCode <= AppInfoUtils.getVersionCode()) return;

        String content = data.optString("content");
        // Every version uses the same fixed file name, so isDownloaded has to check the version
        // inside the file.
        final File apk = new File(StoragePaths.packageDir, "shuangyu.apk");
        // The archive is compared with the offered version, so an older leftover file leads to the
        // update dialog instead.
        if (isDownloaded(apk, versionCode)) {
            installDialog = createDialog("type_install", force, new UpdateDialog.OnDialogButtonListener() {
                @Override
                public void onCancel(View view, UpdateDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onConfirm(View view, UpdateDialog dialog) {
                    dialog.dismiss();
                    install(apk);
                }
            });
            installDialog.setInfo("新版本" + data.optString("versionName") + "已下载完成，是否立即安装？");
            installDialog.setConfirmText("立即安装");
            installDialog.show();
        } else {
            updateDialog = createDialog("type_update", force, new UpdateDialog.OnDialogButtonListener() {
                @Override
                public void onCancel(View view, UpdateDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onConfirm(View view, UpdateDialog dialog) {
                    dialog.dismiss();
                    // Only the url is passed to the service.
                    Intent intent = new Intent(activity, DownService.class);
                    intent.putExtra("url", url);
                    activity.startService(intent);
                }
            });
            updateDialog.setInfo(content);
            updateDialog.setConfirmText("立即更新");
            updateDialog.show();
        }
    }

    /** 安装包已下载、版本不低于新版本且与当前应用签名一致 */
    private boolean isDownloaded(File apk, int versionCode) {
        if (!apk.exists()) return false;
        try {
            PackageManager pm = activity.getPackageManager();
            // Using GET_SIGNATURES on both lookups lets the archive's signatures be compared with
            // those of the installed app.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Requires a readable archive (archive is null otherwise) whose version is at least
            // the offered one, with the same package name and identical signature arrays. Any
            // exception counts as not downloaded.
            return archive != null && archive.versionCode >= versionCode
                    && activity.getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    private UpdateDialog createDialog(String type, boolean force, UpdateDialog.OnDialogButtonListener listener) {
        UpdateDialog dialog = new UpdateDialog(activity, listener, type);
        // Forced updates pass an empty cancel text; others pass a "later" label.
        dialog.setCancelText(force ? "" : "以后再说");
        return dialog;
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        }
        activity.startActivity(intent);
    }

    public void dismissDialogs() {
        // Either field can still be null, because the constructor fills at most one of them and
        // may return before that.
        if (updateDialog != null) updateDialog.dismiss();
        if (installDialog != null) installDialog.dismiss();
    }

    public void dismiss() {
        dismissDialogs();
    }
}
