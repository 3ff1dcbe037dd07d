/*
 * Opens databases shipped in assets, read-only, through one process-wide instance. initManager
 * must run before getSharedAssetsDatabaseManager returns non-null. getDatabase copies an asset to
 * the app's database path on first use and caches one open handle per asset name.
 */
package com.lanvifen.ekwplugins.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * 打开 assets 中的只读数据库: 首次使用时复制到应用的数据库目录(.zip 则解出其中的第一个文件)
 */
public class AssetsDatabaseManager {
    private static AssetsDatabaseManager sInstance;

    private final Context mContext;
    private final Map<String, SQLiteDatabase> mDatabases = new HashMap<>();

    private AssetsDatabaseManager(Context context) {
        mContext = context;
    }

    public static void initManager(Context context) {
        // Only the first call creates the instance; later calls, with any context, are ignored.
        if (sInstance == null) {
            sInstance = new AssetsDatabaseManager(context.getApplicationContext());
        }
    }

    public static AssetsDatabaseManager getSharedAssetsDatabaseManager() {
        return sInstance;
    }

    public synchronized SQLiteDatabase getDatabase(String assetName) {
        SQLiteDatabase db = mDatabases.get(assetName);
        // A closed cached handle is reopened from the copied file.
        if (db != null && db.isOpen()) {
            return db;
        }
        // phone.zip is stored as phone.db, and other names are kept unchanged.
        File file = mContext.getDatabasePath(assetName.replaceAll("\\.zip$", ".db"));
        try {
            // An existing file is reused as is, without comparing it to the asset.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                File tmp = new File(file.getPath() + ".tmp");
                try (InputStream asset = mContext.getAssets().open(assetName);
                     OutputStream out = new FileOutputStream(tmp)) {
                    InputStream in = asset;
                    if (assetName.endsWith(".zip")) {
                        ZipInputStream zip = new ZipInputStream(asset);
                        // Only the first zip entry is copied, and a zip with no entries is an
                        // error.
                        if (zip.getNextEntry() == null) {
                            throw new IOException("empty zip: " + assetName);
                        }
                        in = zip;
                    }
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                    }
                }
                // Copying to .tmp first means an interrupted copy never leaves a file under the
                // final name for the exists check.
                tmp.renameTo(file);
            }
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            mDatabases.put(assetName, db);
        } catch (IOException e) {
            // On failure db is returned as it was: null unless a closed handle was cached.
            e.printStackTrace();
        }
        return db;
    }
}
