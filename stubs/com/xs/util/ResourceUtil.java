// Stand-in for the SingSound SDK's resource helper (com.xs.util), proprietary: asset MD5 and free storage.
package com.xs.util;

import android.content.Context;
import android.os.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class ResourceUtil {

    /** MD5 (hex) of an asset, or "" when it can't be read. */
    public static String getAssetMd5(Context context, String assetName) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = context.getAssets().open(assetName);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            } finally {
                in.close();
            }
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            return "";
        }
    }

    /** Free space on the external storage, in MB. */
    public static long getFreeSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024);
    }
}
