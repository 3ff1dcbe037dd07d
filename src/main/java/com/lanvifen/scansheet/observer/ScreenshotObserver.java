/*
 * Reacts to content changes on the given uri by querying the newest image row, ordered by
 * DATE_ADDED descending. The listener gets the path when that image was added within 10 seconds of
 * now, differs from the last reported path and contains a screenshot keyword in its lowercased
 * path. lastPath is the only state kept between calls, and only the newest row is ever examined.
 */
package com.lanvifen.scansheet.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

/**
 * 监听媒体库新增图片，发现刚生成的截图时回调截图路径
 */
public class ScreenshotObserver extends ContentObserver {

    public interface ScreenshotListener {
        void onScreenshot(String dataPath);
    }

    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture", "screencap", "截屏", "截图"};

    private final Context context;
    private final Uri uri;
    private final ScreenshotListener listener;
    private String lastPath;

    public ScreenshotObserver(Context context, Uri uri, Handler handler, ScreenshotListener listener) {
        super(handler);
        this.context = context;
        this.uri = uri;
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED},
                    null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
            if (cursor == null || !cursor.moveToFirst()) return;
            String path = cursor.getString(0);
            long dateAdded = cursor.getLong(1);
            // 只处理 10 秒内新增的截图，同一张只回调一次
            if (path == null || path.equals(lastPath) || Math.abs(System.currentTimeMillis() / 1000 - dateAdded) > 10) return;
            // Lowercasing lets "Screenshot_1.png" match "screenshot"; keywords without letters are
            // unaffected.
            String lower = path.toLowerCase();
            for (String keyword : KEYWORDS) {
                if (lower.contains(keyword)) {
                    lastPath = path;
                    if (listener != null) listener.onScreenshot(path);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
