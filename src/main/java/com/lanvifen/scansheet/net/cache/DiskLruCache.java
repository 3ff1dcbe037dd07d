/*
 * Keeps cached values as files named key.index in one directory, next to a version file holding
 * "appVersion,valueCount". Editors write key.index.tmp files, commit renames them into place and
 * trims, and abort deletes them. get opens a Snapshot of streams and updates each file's
 * modification time, which trimToSize then uses as the access time when it evicts. There is no
 * journal: entry state is read from the file system every time.
 */
package com.lanvifen.scansheet.net.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 有大小上限的磁盘缓存：每个 key 有 valueCount 个值，各存为文件 "key.下标"；
 * 读取会刷新访问时间，超出 maxSize 时删除最久未访问的条目；appVersion 或 valueCount 变化时清空缓存。
 */
public final class DiskLruCache {

    /**
     * Keys are 1 to 120 lowercase letters, digits, underscores or hyphens, so they contain no dot
     * and split cleanly at the last dot in trimToSize. "abc_1" passes; "ABC" or "a.b" throws.
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9_-]{1,120}");
    private static final String VERSION_FILE = "version";

    private final File directory;
    private final int valueCount;
    private final long maxSize;

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0 || valueCount <= 0) throw new IllegalArgumentException("maxSize/valueCount <= 0");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("can not create " + directory);
        File version = new File(directory, VERSION_FILE);
        // For example, appVersion 3 and valueCount 2 give "3,2". Changing either number makes the
        // stored line differ, and the cache is emptied.
        String expected = appVersion + "," + valueCount;
        String actual = null;
        if (version.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(version));
            try {
                actual = reader.readLine();
            } finally {
                reader.close();
            }
        }
        // A missing version file leaves actual null, so a new directory is also cleared and
        // stamped. deleteContents removes the old version file too, which is why it is written
        // again right after.
        if (!expected.equals(actual)) {
            deleteContents(directory);
            FileWriter writer = new FileWriter(version);
            try {
                writer.write(expected);
            } finally {
                writer.close();
            }
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        // Trimming at open makes a maxSize smaller than the one used before take effect at once.
        cache.trimToSize();
        return cache;
    }

    private File cleanFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private File dirtyFile(String key, int index) {
        return new File(directory, key + "." + index + ".tmp");
    }

    private static String checkKey(String key) {
        if (key == null || !KEY.matcher(key).matches()) throw new IllegalArgumentException("invalid key: " + key);
        return key;
    }

    /** 读取条目，不存在时返回 null */
    public synchronized Snapshot get(String key) throws IOException {
        checkKey(key);
        long now = System.currentTimeMillis();
        InputStream[] ins = new InputStream[valueCount];
        long[] lengths = new long[valueCount];
        // Every index file must exist. At the first missing one, the streams already opened are
        // closed and null is returned, although the earlier files have already been touched.
        for (int i = 0; i < valueCount; i++) {
            File file = cleanFile(key, i);
            if (!file.exists()) {
                for (int j = 0; j < i; j++) ins[j].close();
                return null;
            }
            // Setting the modification time marks the entry as recently read; trimToSize evicts by
            // this value.
            file.setLastModified(now);
            lengths[i] = file.length();
            ins[i] = new FileInputStream(file);
        }
        return new Snapshot(ins, lengths);
    }

    public synchronized Editor edit(String key) throws IOException {
        return new Editor(checkKey(key));
    }

    public synchronized boolean remove(String key) {
        boolean removed = false;
        for (int i = 0; i < valueCount; i++) {
            // checkKey runs before the first delete, so an invalid key throws without removing
            // anything. The result is true if at least one index file was deleted.
            removed |= cleanFile(checkKey(key), i).delete();
        }
        return removed;
    }

    /** 清空全部缓存 */
    public synchronized void delete() throws IOException {
        deleteContents(directory);
    }

    /**
     * Groups files by the name before the last dot and sums their sizes. It skips .tmp files and
     * names with no usable dot, such as "version".
     */
    private synchronized void trimToSize() {
        File[] files = directory.listFiles();
        if (files == null) return;
        Map<String, List<File>> entries = new HashMap<>();
        long size = 0;
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (name.endsWith(".tmp") || dot <= 0) continue;
            List<File> list = entries.get(name.substring(0, dot));
            if (list == null) entries.put(name.substring(0, dot), list = new ArrayList<>());
            list.add(file);
            size += file.length();
        }
        // Evicts whole entries, oldest first, until the total fits. An entry's age is the
        // lastModified of whichever of its files was listed first. For example, with maxSize 100
        // and entries of 60 and 70 bytes, the older entry goes and the other remains.
        while (size > maxSize && !entries.isEmpty()) {
            String oldest = null;
            long oldestTime = Long.MAX_VALUE;
            for (Map.Entry<String, List<File>> e : entries.entrySet()) {
                long time = e.getValue().get(0).lastModified();
                if (time < oldestTime) {
                    oldestTime = time;
                    oldest = e.getKey();
                }
            }
            // Each file's length is subtracted before it is deleted, since length reads 0 once the
            // file is gone.
            for (File file : entries.remove(oldest)) {
                size -= file.length();
                file.delete();
            }
        }
    }

    private static void deleteContents(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Subdirectories are emptied before their own delete. A delete that fails while the
            // file still exists throws IOException.
            if (file.isDirectory()) deleteContents(file);
            if (!file.delete() && file.exists()) throw new IOException("failed to delete " + file);
        }
    }

    /** 条目的编辑器：写入 newOutputStream 后 commit 生效，abort 放弃 */
    public final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            // Writes go to the .tmp file, so readers keep seeing the committed value until commit.
            return new FileOutputStream(dirtyFile(key, index));
        }

        public void commit() throws IOException {
            synchronized (DiskLruCache.this) {
                for (int i = 0; i < valueCount; i++) {
                    File dirty = dirtyFile(key, i);
                    File clean = cleanFile(key, i);
                    // An index with a .tmp file replaces its clean file. An index with only a
                    // clean file keeps its old value, so an existing entry can be partly updated.
                    // An index with neither fails the commit.
                    if (dirty.exists()) {
                        clean.delete();
                        if (!dirty.renameTo(clean)) throw new IOException("failed to commit " + clean);
                    } else if (!clean.exists()) {
                        // 新条目必须写入全部的值
                        abort();
                        // This removes the clean files already renamed during this commit, after
                        // abort has deleted the remaining .tmp files, so a half-written new entry
                        // never becomes readable.
                        remove(key);
                        throw new IllegalStateException("entry " + key + " has no value for index " + i);
                    }
                }
                // Trimming after every commit keeps the directory within maxSize and may evict
                // other entries.
                trimToSize();
            }
        }

        public void abort() {
            for (int i = 0; i < valueCount; i++) {
                dirtyFile(key, i).delete();
            }
        }
    }

    /** 条目内容的快照 */
    public static final class Snapshot {
        private final InputStream[] ins;
        private final long[] lengths;

        private Snapshot(InputStream[] ins, long[] lengths) {
            this.ins = ins;
            this.lengths = lengths;
        }

        public InputStream getInputStream(int index) {
            // The snapshot owns streams that get opened for every index, so the caller must call
            // close when done.
            return ins[index];
        }

        public long getLength(int index) {
            return lengths[index];
        }

        public void close() {
            for (InputStream in : ins) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
