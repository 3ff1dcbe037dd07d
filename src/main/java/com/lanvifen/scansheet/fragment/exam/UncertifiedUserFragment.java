/*
 * Landing screen for users who are not yet certified, offering two actions. The certify button
 * opens identity selection. The scan button opens the QR scanner once the camera permission is
 * granted. Both taps log an analytics event first.
 */
package com.lanvifen.scansheet.fragment.exam;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvifen.ekwpermission.PermissionHelper;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.QRScanActivity;
import com.lanvifen.scansheet.activity.login.SelectRegisterIdentityActivity;
import com.lanvifen.scansheet.fragment.BaseFragment;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.ClickThrottleUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

/**
 * 未认证用户页面：去认证或扫码
 */
public class UncertifiedUserFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_uncertified_user, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        TextView certify = (TextView) view.findViewById(R.id.btn_certify);
        ButtonScaleUtils.setScaleOnTouch(certify);
        certify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "sy_2_15");
                openSelectIdentity();
            }
        });
        view.findViewById(R.id.iv_scan_to_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ClickThrottleUtils decides with a 1000 ms window whether the tap counts, and
                // only counted taps log the event and request the camera.
                if (!ClickThrottleUtils.isTooFrequent(1000)) {
                    MobclickAgent.onEvent(getActivity(), "sy_2_14");
                    // The camera permission is requested with request code 21, and only
                    // onAllGranted goes on to the scanner.
                    PermissionHelper.requestPermissions(getContext(), 21, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onAllGranted(int requestCode) {
                            Intent intent = new Intent(getContext(), QRScanActivity.class);
                            intent.putExtra("scan_type", 1);
                            // Clear-top closes any activities above an existing QRScanActivity in
                            // the task instead of stacking a second scanner on top.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                        @Override
                        public void onPermissionDenied(int requestCode, List<String> list) {
                            // Temporary and permanent denial show the same camera hint.
                            ToastUtils.showToastRes(R.string.scan_camera_hint);
                        }

                        @Override
                        public void onDeniedForever(int requestCode, List<String> list) {
                            ToastUtils.showToastRes(R.string.scan_camera_hint);
                        }

                        @Override
                        public void showRationale(int requestCode, List<String> deniedPermissions, RequestExecutor rationale) {
                            // Continues the request at once without showing the user a rationale.
                            rationale.execute();
                        }
                    }, Manifest.permission.CAMERA);
                }
            }
        });
    }

    private void openSelectIdentity() {
        startActivity(new Intent(getContext(), SelectRegisterIdentityActivity.class));
    }
}
