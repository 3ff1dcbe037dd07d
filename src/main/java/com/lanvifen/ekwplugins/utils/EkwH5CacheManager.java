/*
 * Key-value store for page data. Every value lives in an in-memory map, and persistent ones are
 * also kept in a JSON object that is rewritten whole to a file in the given directory on each
 * change. The constructor loads that file once. Reads check memory first and fall back to the
 * persisted object, and both public methods are synchronized on the instance.
 */
package com.lanvifen.ekwplugins.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * h5 的本地缓存: 普通数据存内存, persistent 的数据同时存入目录下的文件
 */
public class EkwH5CacheManager {
    private static final String FILE_NAME = "ekw_h5_cache.json";

    private final Map<String, String> mMemory = new HashMap<>();
    private final File mFile;
    private JSONObject mPersistent;

    public EkwH5CacheManager(File dir) {
        mFile = new File(dir, FILE_NAME);
        mPersistent = new JSONObject();
        if (mFile.isFile()) {
            try (FileInputStream in = new FileInputStream(mFile)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                // A read or parse failure only prints the error, so the store starts empty; the
                // file stays as it is until the next persistent write replaces it.
                mPersistent = new JSONObject(out.toString("UTF-8"));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void setData(String key, String value, boolean cover, boolean persistent) {
        if (key == null) {
            return;
        }
        // With cover false, an existing non-empty value, from memory or file, is kept. An empty
        // stored value counts as absent and is overwritten.
        if (!cover && getData(key).length() > 0) {
            return;
        }
        mMemory.put(key, value);
        // A later non-persistent write to an already persisted key removes it from the file, so
        // the file stops holding the old value.
        if (persistent || mPersistent.has(key)) {
            try {
                if (persistent) {
                    mPersistent.put(key, value);
                } else {
                    mPersistent.remove(key);
                }
                mFile.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(mFile)) {
                    out.write(mPersistent.toString().getBytes("UTF-8"));
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return 保存的值, 没有时为 ""
     */
    public synchronized String getData(String key) {
        String value = mMemory.get(key);
        if (value == null && key != null) {
            // Keys written in earlier runs sit only in mPersistent until they are set again in
            // this run.
            value = mPersistent.optString(key, "");
        }
        // A null key, or a key stored in memory with a null value and no persisted entry, yields
        // "".
        return value == null ? "" : value;
    }
}
