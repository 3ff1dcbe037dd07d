/*
 * Extracts a zip from the app's assets into a directory, and uses MD5 records kept in
 * SharedPreferences to skip extraction when the output is already intact. unzipResourceTo compares
 * the asset's current zip MD5, the stored file count and each stored file hash with what is on
 * disk. On any mismatch it deletes the directory, extracts again and records fresh hashes. The
 * fields sourceType, resourceName and zipMd5 are set at the start of unzipResourceTo and read by
 * the check and record helpers, so those helpers must only run after that call sets them.
 */
package com.xs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.constraint.OffLineSourceEnum;
import com.constraint.ZipMD5Entity;
import com.xs.util.LogUtil;
import com.xs.util.ResourceUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class ZipResourceManager {

    private Context context;
    /**
     * Preferences file named after the class; the whole record lives under the key "ssound_sdk".
     */
    private SharedPreferences prefs;
    /**
     * Set through setListener and called only when unzipAndVerify stops early because free space
     * is low.
     */
    private DoneListener listener;
    private String resourceName;
    /**
     * MD5 of the asset zip for the current call, compared with the stored one and saved alongside
     * every file hash.
     */
    private String zipMd5;
    /**
     * Passed to ZipMD5Entity.getFilePaths to pick which extracted files are listed for hashing and
     * checking.
     */
    private OffLineSourceEnum sourceType;

    public ZipResourceManager(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences(ZipResourceManager.class.toString(), Context.MODE_PRIVATE);
    }

    /**
     * An absent record reads as an empty string, from which ZipMD5Entity builds its hasRecord,
     * zipMd5 and file data.
     */
    private ZipMD5Entity readMd5Entity() {
        return new ZipMD5Entity(prefs.getString("ssound_sdk", ""));
    }

    public File unzipResource(String resourceFileName, OffLineSourceEnum sourceEnum, ErrorListener listener) {
        return unzipResourceTo(resourceFileName, null, sourceEnum, listener);
    }

    public File unzipResourceTo(String resourceFileName, String dstPath, OffLineSourceEnum sourceEnum, ErrorListener errorListener) {
        this.sourceType = sourceEnum;
        this.resourceName = resourceFileName;
        File p;
        if (TextUtils.isEmpty(dstPath)) {
            // The default target strips the last extension from the asset name under
            // getResourceDir: "res.zip" becomes "res", "a.b.zip" becomes "a.b", and a name with no
            // dot is kept as is.
            p = new File(getResourceDir(context), resourceFileName.replaceAll("\\.[^.]*$", ""));
        } else {
            p = new File(dstPath);
        }
        ZipMD5Entity entity = readMd5Entity();
        //当前资源文件的zip md5
        zipMd5 = ResourceUtil.getAssetMd5(context, resourceName);
        // With no stored record the asset is extracted without deleting anything first.
        if (entity.hasRecord) {
            if (checkResourceIntact(p, entity)) {
                Log.w("ZipMD5Manager", "unzipResourceFile: success");
                return p;
            } else {
                // The old directory is removed first so stale files are not picked up by
                // getFilePaths and counted against the new record.
                deleteRecursively(p);
                unzipAndVerify(p, resourceFileName, entity, errorListener);
                Log.w("ZipMD5Manager", "unzipResourceFile: success[2]");
            }
        } else {
            unzipAndVerify(p, resourceFileName, entity, errorListener);
            Log.w("ZipMD5Manager", "unzipResourceFile: first success");
        }
        // The directory is returned even if extraction failed or was skipped; failures surface
        // only through the listeners.
        return p;
    }

    /**
     * 检测文件并且复制
     *
     * @param resourceDir   资源文件解压目录
     * @param fileName      资源文件名称
     * @param entity        每个文件的md5
     * @param errorListener 错误回调
     */
    private void unzipAndVerify(File resourceDir, String fileName, ZipMD5Entity entity, ErrorListener errorListener) {
        // When ResourceUtil.getFreeSpace() reports less than 100, nothing is extracted or
        // recorded, and only the DoneListener field is told; errorListener is not called.
        if (100 > ResourceUtil.getFreeSpace()) {
            if (listener != null) {
                listener.onDone();
            }
            return;
        }
        // An extraction exception goes to errorListener, but recording still runs over whatever
        // files were written.
        try {
            extractAssetZip(context, fileName, resourceDir);
        } catch (Exception e) {
            if (errorListener != null) {
                errorListener.onError(e);
            }
        }
        recordFileMd5s(resourceDir, entity);
    }

    public void setListener(DoneListener listener) {
        this.listener = listener;
    }

    /**
     * Hashes each listed file that exists, as uppercase hex, and saves it through the entity
     * together with zipMd5. One JSONObject is shared across all files of the call.
     */
    private void recordFileMd5s(File resourceDir, ZipMD5Entity entity) {
        List<String> encryptFilePathList = ZipMD5Entity.getFilePaths(resourceDir, sourceType);
        JSONObject fileListObj = new JSONObject();
        for (int i = 0; i < encryptFilePathList.size(); i++) {
            String path = encryptFilePathList.get(i);
            File file = new File(path);
            if (file.exists()) {
                try {
                    entity.saveFileMd5(fileListObj, prefs, file.getName(), fileMd5Upper(file), zipMd5);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Passes only if three checks hold in order: same zip MD5, same number of listed files, and a
     * matching stored hash for every file.
     */
    private boolean checkResourceIntact(File resourceDir, ZipMD5Entity entity) {
        LogUtil.debug("ZipMD5Manager", "before zip md5: " + entity.zipMd5 + "     current zip md5: " + zipMd5);
        if (!TextUtils.equals(zipMd5, entity.zipMd5)) {
            return false;
        }
        List<String> encryptFilePathList = ZipMD5Entity.getFilePaths(resourceDir, sourceType);
        // The stored file count must equal the number of paths found now; an extra or missing file
        // fails the check.
        int large = entity.getFileCount(prefs.getString("ssound_sdk", ""));
        if (encryptFilePathList.size() != large) {
            return false;
        }
        for (int i = 0; i < encryptFilePathList.size(); i++) {
            String path = encryptFilePathList.get(i);
            File file = new File(path);
            if (!file.exists()) {
                LogUtil.debug("ZipMD5Manager", "checkResourceIsExist : false");
                return false;
            }
            try {
                String fileMD5 = entity.getFileMd5(prefs.getString("ssound_sdk", ""), file.getName());
                // The stored hash is compared with the uppercase digest, so it must have been
                // saved in the same uppercase form by recordFileMd5s.
                if (!fileMD5.equals(fileMd5Upper(file))) {
                    return false;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        LogUtil.debug("ZipMD5Manager", "checkResourceIsExist : true");
        return true;
    }

    /**
     * Writes each entry under dstPath by its entry name and copies file data through an 8 KB
     * buffer.
     */
    private static void extractAssetZip(final Context context, final String srcAssets, final File dstPath) throws IOException {
        if (!dstPath.exists())
            dstPath.mkdirs();
        InputStream in = context.getAssets().open(srcAssets);
        ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(in, 8192));
        // Directory entries become directories; file entries create their parent first, since a
        // zip may omit directory entries.
        for (ZipEntry entry = null; (entry = zipIn.getNextEntry()) != null; ) {
            if (entry.isDirectory()) {
                File file = new File(dstPath, entry.getName());
                file.mkdirs();
            } else {
                File file = new File(dstPath, entry.getName());
                File parent = file.getParentFile();
                if (parent != null && !parent.exists())
                    parent.mkdirs();
                byte[] buffer = new byte[8 * 1024];
                int count = 0;
                OutputStream out = new FileOutputStream(file);
                while ((count = zipIn.read(buffer, 0, buffer.length)) > 0)
                    out.write(buffer, 0, count);
                out.flush();
                out.close();
            }
        }
        zipIn.close();
        in.close();
    }

    private static String fileMd5Upper(File file) throws FileNotFoundException {
        String digest = computeMd5(file);
        return digest.toUpperCase();
    }

    /**
     * Returns an empty string for a null or missing file, a read error or an unavailable MD5
     * algorithm.
     */
    private static String computeMd5(File file) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            if (null == file)
                return "";
            if (!file.exists())
                return "";
            RandomAccessFile in = null;
            try {
                in = new RandomAccessFile(file, "r");
                byte[] buffer = new byte[2048];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    messageDigest.update(buffer, 0, len);
                }
                // Signum 1 keeps the digest positive. toString(16) drops leading zeros, so a
                // digest starting with byte 0x0a gives 31 characters and gets one "0" added to
                // reach 32.
                BigInteger bigInt = new BigInteger(1, messageDigest.digest());
                String hash = bigInt.toString(16);
                while (hash.length() < 32) {
                    hash = "0" + hash;
                }
                return hash;
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Prefers the app's external files directory and falls back to internal storage when it is
     * null or missing.
     */
    private static File getResourceDir(Context context) {
        File file = context.getExternalFilesDir(null);
        if (null == file || !file.exists()) {
            file = context.getFilesDir();
        }
        return file;
    }

    /**
     * Acts only on directories; a plain file argument is left untouched. Nested directories are
     * emptied first. Each child, and then the directory itself, is renamed with a millisecond
     * timestamp suffix before delete. A null listing or a null child ends the walk early.
     */
    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (null == files)
                return;
            for (int i = 0; i < files.length; ++i) {
                File obj = files[i];
                if (null == obj)
                    return;
                if (obj.isDirectory())
                    deleteRecursively(obj);
                File tmp = new File(obj.getAbsolutePath() + System.currentTimeMillis());
                obj.renameTo(tmp);
                tmp.delete();
            }
            File tmp = new File(file.getAbsolutePath() + System.currentTimeMillis());
            file.renameTo(tmp);
            tmp.delete();
        }
    }

    /**
     * Called with no arguments when extraction is skipped for low space.
     */
    public interface DoneListener {
        void onDone();
    }

    /**
     * Receives the exception thrown while extracting the asset zip.
     */
    public interface ErrorListener {
        void onError(Exception e);
    }
}
