// Stand-in for Alibaba feedback's file helper (com.alibaba.sdk.android.feedback.util), not served: where captured images go.
package com.alibaba.sdk.android.feedback.util;

import android.os.Environment;

import java.io.File;

public class FileUtil {
    public static final String IMAGE_DIR =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "feedback";
}
