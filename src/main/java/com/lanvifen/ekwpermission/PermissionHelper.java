/*
 * Requests Android runtime permissions and reports the outcome through one PermissionCallback
 * interface. Two routes exist: the AndPermission library, or TransparentRequestActivity. The
 * second is used when the device model matches and the first requested permission is CAMERA. Both
 * routes call back with the caller's requestCode, so one callback can tell several requests apart.
 */
package com.lanvifen.ekwpermission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

/**
 * 封装动态权限请求
 */

public class PermissionHelper {



    /**
     * 判断是否为联想TB3平板，是则改用原生方式请求相机权限
     */
    private static boolean isLenovoTb3() {
        // A null MODEL becomes an empty string, so trim and equals cannot throw. The result must
        // equal one of the two strings exactly.
        String device_model = android.os.Build.MODEL == null ? "" : android.os.Build.MODEL.trim().replace("\\s*", "");
        return device_model.equals("lenovotb3-x70f") || device_model.equals("lenovotb3-x70n");
    }

    /**
     * An empty permissions array returns without calling the callback.
     */
    public static void requestPermissions(Context context, final int requestCode, PermissionCallback callback, String... permissions) {
        if(permissions.length > 0){
            String permission = permissions[0];
            // Only the first permission decides the route. For example, a request for CAMERA and
            // RECORD_AUDIO on a matching model goes through the transparent activity with both
            // permissions.
            if(isLenovoTb3() && permission.equals(Manifest.permission.CAMERA)){
                requestViaTransparentActivity(context,requestCode,callback,permissions);
            }else{
                requestViaLibrary(context,requestCode,callback,permissions);
            }
        }
    }

    private static void requestViaLibrary(final Context context, final int requestCode, final PermissionCallback callback, String[] permissions) {
        AndPermission.with(context)
                .runtime()
                .permission(permissions)
                .rationale(new Rationale<List<String>>() {
                    @Override
                    public void showRationale(Context context, List<String> data, RequestExecutor executor) {
                        // The RequestExecutor is handed to the caller, who must use it to continue
                        // or cancel the pending request.
                        callback.showRationale(requestCode, data, executor);
                    }
                })
                .onGranted(new com.yanzhenjie.permission.Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        callback.onAllGranted(requestCode);
                    }
                })
                .onDenied(new com.yanzhenjie.permission.Action<List<String>>() {
                    @Override
                    public void onAction(List<String> deniedData) {
                        // The library's always-denied check splits permanent refusals from
                        // ordinary ones. Permanent refusals go to onDeniedForever, so the caller
                        // can send the user to openAppSettings.
                        if (AndPermission.hasAlwaysDeniedPermission(context, deniedData)) {
                            callback.onDeniedForever(requestCode, deniedData);
                        } else {
                            callback.onPermissionDenied(requestCode, deniedData);
                        }
                    }
                })
                .start();
    }

    public static void openAppSettings(Activity activity, int requestCode){
        // Opens the app's permission settings page through the library, passing requestCode to the
        // launch.
        AndPermission.with(activity)
                .runtime()
                .setting()
                .start(requestCode);
    }

    private static void requestViaTransparentActivity(Context context,int requestCode, PermissionCallback callback, String[] permissions){
        if(permissions != null && permissions.length > 0){
            TransparentRequestActivity.start(context,permissions,requestCode,callback);
        }
    }

    public interface PermissionCallback {
        void showRationale(int requestCode, List<String> data, RequestExecutor executor);

        void onAllGranted(int requestCode);

        void onPermissionDenied(int requestCode, List<String> deniedData);

        void onDeniedForever(int requestCode, List<String> deniedData);
    }
}
