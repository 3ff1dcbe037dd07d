/*
 * Renders a view into a bitmap, writes a bitmap to a file as JPEG, and adds a saved file to the
 * system media store. The usual order is captureView, then saveBitmap, then insertToGallery with
 * the same file. All methods are static and hold no state.
 */
package com.lanvifen.scansheet.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 截图、保存图片
 */
public class ImageUtils {

    /**
     * 将 view 绘制成图片，ScrollView、NestedScrollView 截取完整内容
     */
    public static Bitmap captureView(View view) {
        if (view == null) return null;
        int width = view.getWidth();
        int height = view.getHeight();
        // The visible height of a scroll container would cut the picture off, so its first child's
        // full height is used instead. A scroll view with no child keeps its own height.
        if ((view instanceof ScrollView || view instanceof NestedScrollView) && ((ViewGroup) view).getChildCount() > 0) {
            height = ((ViewGroup) view).getChildAt(0).getHeight();
        }
        // A view that has not been laid out yet reports zero size, and createBitmap rejects zero
        // dimensions, so the method returns null instead.
        if (width <= 0 || height <= 0) return null;
        // Each pixel takes four bytes, so a 1080 by 5000 capture takes 1080*5000*4 = 21,600,000
        // bytes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filling with white first gives transparent areas a white background in the JPEG that
        // saveBitmap writes.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Writes a JPEG at quality 100 whatever the file's extension is. It returns compress's result,
     * or false for a null argument or any exception, and the finally block closes the stream on
     * every path.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) return false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 把图片加入系统相册并通知媒体库刷新
     */
    public static void insertToGallery(Context context, File file) {
        try {
            // A failed insert is only printed, and the scan broadcast below is still sent.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }
}
