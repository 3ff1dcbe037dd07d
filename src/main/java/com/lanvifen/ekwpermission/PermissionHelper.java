package com.lanvifen.ekwpermission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.yanzhenjie.permission.b_2;
import com.yanzhenjie.permission.d_2;
import com.yanzhenjie.permission.e_2;

import java.util.List;

/**
 * 封装动态权限请求
 */

public class PermissionHelper {



    /**
     * 判断是否为联想TB3平板，是则改用原生方式请求相机权限
     */
    private static boolean isLenovoTb3() {
        String device_model = android.os.Build.MODEL == null ? "" : android.os.Build.MODEL.trim().replace("\\s*", "");
        return device_model.equals("lenovotb3-x70f") || device_model.equals("lenovotb3-x70n");
    }

    public static void requestPermissions(Context context, final int requestCode, PermissionCallback callback, String... permissions) {
        if(permissions.length > 0){
            String permission = permissions[0];
            if(isLenovoTb3() && permission.equals(Manifest.permission.CAMERA)){
                requestViaTransparentActivity(context,requestCode,callback,permissions);
            }else{
                requestViaLibrary(context,requestCode,callback,permissions);
            }
        }
    }

    private static void requestViaLibrary(final Context context, final int requestCode, final PermissionCallback callback, String[] permissions) {
        b_2.a(context)
                .a()
                .a(permissions)
                .a(new d_2<List<String>>() {
                    @Override
                    public void a(Context context, List<String> data, e_2 executor) {
                        callback.showRationale(requestCode, data, executor);
                    }
                })
                .a(new com.yanzhenjie.permission.a_2<List<String>>() {
                    @Override
                    public void a(List<String> data) {
                        callback.onAllGranted(requestCode);
                    }
                })
                .b(new com.yanzhenjie.permission.a_2<List<String>>() {
                    @Override
                    public void a(List<String> deniedData) {
                        if (b_2.a(context, deniedData)) {
                            callback.onDeniedForever(requestCode, deniedData);
                        } else {
                            callback.onPermissionDenied(requestCode, deniedData);
                        }
                    }
                })
                .d_();
    }

    public static void openAppSettings(Activity activity, int requestCode){
        b_2.a(activity)
                .a()
                .a()
                .a(requestCode);
    }

    private static void requestViaTransparentActivity(Context context,int requestCode, PermissionCallback callback, String[] permissions){
        if(permissions != null && permissions.length > 0){
            TransparentRequestActivity.start(context,permissions,requestCode,callback);
        }
    }

    public interface PermissionCallback {
        void showRationale(int requestCode, List<String> data, e_2 executor);

        void onAllGranted(int requestCode);

        void onPermissionDenied(int requestCode, List<String> deniedData);

        void onDeniedForever(int requestCode, List<String> deniedData);
    }
}
