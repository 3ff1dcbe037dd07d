/*
 * Stores per-task scan values in shared preferences under keys built from a type and a task id.
 * The save, get and remove methods build the same key, so a value saved for a pair is read back
 * and removed through that pair. showCameraDialog shows a cancelable dialog whose confirm button
 * opens the app settings through PermissionHelper.
 */
package com.lanvifen.scansheet.helper;

import android.app.Activity;
import android.view.View;

import com.lanvifen.ekwpermission.PermissionHelper;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.view.dialog.CommonDialog;

/**
 * Describe: 扫描帮助类
 */
public class ScanHelper {

    public static void saveValue(String type, String taskId, String toString) {
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(taskId) || StringUtils.isEmpty(toString)) return;
        // Keys have the form sp_scan_<type>_<taskId>; for example, type "a" and task "9" give
        // "sp_scan_a_9". An empty argument or an empty value skips the write, so any existing
        // value is kept.
        String key = String.format("sp_scan_%s_%s", type, taskId);
        SpUtils.putString(key, toString);
    }

    public static String getValue(String type, String taskId) {
        // Returns the empty string both for empty arguments and for a key that was never saved.
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(taskId)) return "";
        String key = String.format("sp_scan_%s_%s", type, taskId);
        return SpUtils.getString2(key, "");
    }

    public static void removeValue(String type, String taskId) {
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(taskId)) return;
        String key = String.format("sp_scan_%s_%s", type, taskId);
        SpUtils.remove(key);
    }

    public static CommonDialog showCameraDialog(final Activity activity) {
        CommonDialog dialog = new CommonDialog.Builder(activity)
                .setCancelable(true)
                .setTitle(activity.getResources().getString(R.string.dialog_title))
                .setMessage(activity.getResources().getString(R.string.scan_camera_hint))
                .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel))
                .setPositiveButton(activity.getResources().getString(R.string.dialog_confirm))
                .create(new CommonDialog.ButtonListener() {
                    @Override
                    public void onCancel(View v, CommonDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(View v, CommonDialog dialog) {
                        // Confirm dismisses the dialog before leaving for the settings screen;
                        // cancel only dismisses it.
                        dialog.dismiss();
                        PermissionHelper.openAppSettings(activity, 1002);
                    }
                });
        if (dialog != null) dialog.show();
        return dialog;
    }
}
