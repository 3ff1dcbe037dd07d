/*
 * Turns a bitmap or a file on disk into a Base64 string with a data-URI prefix, so image content
 * can be embedded as text. Both methods encode with Base64.DEFAULT, so the output is broken into
 * lines.
 */
package com.lanvifen.scansheet.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Description : base64编码
 *
 */

public class Base64Utils {
    /**
     * 将bitmap转成base64
     *
     * @param bitmap
     * @return
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // 要返回的字符串
        String reslut = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // Quality 100 is the highest JPEG quality setting; the compressed bytes go into
                // the in-memory buffer.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                // Reading the bytes after close works because closing a ByteArrayOutputStream has
                // no effect on its buffer.
                byte[] bitmapBytes = baos.toByteArray();
                reslut = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "data:image/png;base64," + reslut;
    }

    /**
     * 将文件转成base64 字符串
     *
     * @param path 文件路径
     * @return
     */
    public static String fileToBase64(String path) {
        // A null or empty path returns "" without the prefix.
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String base64 = null;
        InputStream in = null;
        try {
            File file = new File(path);
            in = new FileInputStream(file);
            // The buffer is sized from the file length, so the whole file goes into one array; the
            // int cast limits this to files under 2 GB.
            byte[] bytes = new byte[(int) file.length()];
            in.read(bytes);
            base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "data:image/png;base64," + base64;
    }
}
