/*
 * Opens the system camera as soon as the page initializes, writing the photo to a fixed file in
 * the external cache directory. When a photo is taken, it opens SearchingH5Activity with the
 * file's path. It finishes itself when the capture does not succeed, or when the
 * filter_close_picture broadcast arrives.
 */
package com.lanvifen.scansheet.activity.exam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanvifen.scansheet.activity.base.BaseActivity;

import java.io.File;

/**
 * 拍照识题：用相机拍下题目，交给错题搜索页
 */
public class PhotoRecognitionActivity extends BaseActivity {
    private static final int REQUEST_TAKE_PHOTO = 1;
    private File photoFile;

    /**
     * Lets another page close this one. It is registered in initData and unregistered in
     * onDestroy, and that pair must stay balanced.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void initData() {
        super.initData();
        registerReceiver(closeReceiver, new IntentFilter("filter_close_picture"));
        // The fixed name means each capture overwrites the previous photo.
        photoFile = new File(getExternalCacheDir(), "recognition.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to this file URI, so the returned data Intent is not read.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, or any other request code, finishes this page.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            Intent intent = new Intent(activity, SearchingH5Activity.class);
            // The absolute file path is passed under the key "imageBase64".
            intent.putExtra("imageBase64", photoFile.getAbsolutePath());
            // This page stays open underneath until the close broadcast arrives.
            startActivity(intent);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in initData.
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
