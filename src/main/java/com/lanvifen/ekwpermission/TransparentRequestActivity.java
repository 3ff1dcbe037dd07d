/*
 * Serves as an invisible activity that asks the system directly for the permissions it is given.
 * It reports through the same PermissionHelper callback. start stores the callback in a static
 * field and launches the activity with the permissions and request code as intent extras. onCreate
 * then requests only the permissions not yet granted. onRequestPermissionsResult sorts the answer
 * into granted, denied or denied forever, then closes the activity.
 */
package com.lanvifen.ekwpermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 透明activity动态请求权限
 */

public class TransparentRequestActivity extends Activity {

    private int requestCode;
    /**
     * The callback is static because it is not passed through the Intent. A later start call
     * replaces it for any instance still waiting.
     */
    private static PermissionHelper.PermissionCallback callback;

    public static void start(Context context, String[] permission, int requestCode, PermissionHelper.PermissionCallback requestCallback){
        TransparentRequestActivity.callback = requestCallback;
        Intent intent = new Intent(context, TransparentRequestActivity.class);
        intent.putExtra("permissions",permission);
        intent.putExtra("request_code",requestCode);
        // NEW_TASK lets start be called with a non-Activity Context, which Android requires for
        // that case.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras the method returns before any request, so no callback is made.
        if (getIntent().getExtras() == null){
            return;
        }
        String[] permissions = getIntent().getStringArrayExtra("permissions");
        // A missing extra gives request code 0.
        requestCode= getIntent().getIntExtra("request_code",0);
        requestMissingPermissions(permissions);
    }

    private void requestMissingPermissions(String[] permissions) {
        List<String> missingPermissions = new ArrayList<>();
        for (String permission: permissions) {
            int permissionStatus = ActivityCompat.checkSelfPermission(this,permission);
            if (permissionStatus != PackageManager.PERMISSION_GRANTED){
                missingPermissions.add(permission);
            }
        }
        // If everything is already granted, the system dialog is skipped: onAllGranted fires at
        // once and the activity closes.
        String[] result = missingPermissions.toArray(new String[missingPermissions.size()]);
        if (result.length > 0){
            ActivityCompat.requestPermissions(this, result, requestCode);
        } else {
            callback.onAllGranted(requestCode);
            finish();
        }
    }

    @Override    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for another request code are ignored, and the activity stays open.
        if (requestCode == this.requestCode){
                if (allGranted(grantResults,permissions)){
                    callback.onAllGranted(this.requestCode);
                } else {
                    List<String> deniedPermissions = new ArrayList<>();
                    for (int i = 0; i < grantResults.length; i++){
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED){
                            deniedPermissions.add(permissions[i]);
                        }
                    }
                    Log.e("TransparentActivity-->", "onRequestPermissionsResult: 没有授权的权限数量" + deniedPermissions.size());
                    // An empty result array, as from an interrupted request, takes this branch and
                    // reports nothing beyond closing.
                    if (grantResults.length > 0){
                            // The rationale check uses only the first permission, and its answer
                            // sets the callback for the whole denied list. False after a denial
                            // means the user chose not to be asked again.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,permissions[0])){
                                callback.onPermissionDenied(this.requestCode,deniedPermissions);
                            } else {
                                Log.e("TransparentActivity-->", "onRequestPermissionsResult: 不在提示" + permissions.length);
                                callback.onDeniedForever(this.requestCode,deniedPermissions);
                            }
                    }
                }
                finish();
        }
    }

    private boolean allGranted(int[] grantResults,String[] permissions) {
        boolean isAllGranted = true;
        // The loop stops at the first non-granted entry. An empty array leaves the result true.
        for (int result : grantResults){
            isAllGranted = isAllGranted && (result == PackageManager.PERMISSION_GRANTED);
            if (!isAllGranted) break;
        }
        return isAllGranted;
    }
}
