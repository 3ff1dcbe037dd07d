/*
 * Packs files and directory trees into a zip archive, and extracts a zip archive into a target
 * directory. zipFiles walks each source recursively through addToZip, naming entries by their path
 * below the source's parent. unzipFile writes only file entries, creates parent directories as
 * needed, and skips entries whose resolved path would fall outside the target.
 */
package com.lanvifen.scansheet.utils.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * 文件打包成zip
     *
     * @param srcList 源文件或源目录
     * @param zipFile 压缩包
     * @throws IOException
     */
    public static void zipFiles(Collection<File> srcList, File zipFile) throws IOException {
        int cacheSize = 1024 * 1024; // 1M缓存区
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), cacheSize));
        for (File srcFile : srcList) {
            // The empty rootdir makes each source's own name the top of its entry paths.
            addToZip(srcFile, out, "");
        }
        // Closing writes the archive's central directory; without it the zip cannot be read.
        out.close();
    }

    /**
     * 递归的方式，将所有数据写入zip压缩包中。
     *
     * @param file    需要压缩的文件
     * @param out     zip压缩流
     * @param rootdir 上一级目录
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static void addToZip(File file, ZipOutputStream out, String rootdir) throws FileNotFoundException, IOException {
        // A directory "photos" holding "a.jpg" produces the entry "photos/a.jpg", since
        // File.separator is '/' on Android. At the top level, the entry name is just the file's
        // own name.
        String rootpath = rootdir + (rootdir.trim().length() == 0 ? "" : File.separator) + file.getName();
        rootpath = new String(rootpath.getBytes(), "utf-8");
        //直接将该文件写入zip文件中
        if (!file.isDirectory()) {
            int cacheSize = 1024 * 1024; // 1M缓存区
            byte[] buffer = new byte[cacheSize];
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), cacheSize);
            // Each entry must be opened before its data is written and closed with closeEntry
            // before the next one starts.
            out.putNextEntry(new ZipEntry(rootpath));

            int realLength;
            while ((realLength = in.read(buffer)) != -1) {
                out.write(buffer, 0, realLength);
            }

            in.close();
            out.flush();
            out.closeEntry();
        } else {
            // 如果当前的File对象是文件夹，则递归调用本函数直至碰见文件。
            File[] fileList = file.listFiles();
            for (File fileTemp : fileList) {
                addToZip(fileTemp, out, rootpath);
            }
        }
    }

    /**
     * 将zip压缩包解压到指定目录
     *
     * @param zipFile   压缩包
     * @param unzipPath 解压目录
     * @throws ZipException
     * @throws IOException
     */
    public static void unzipFile(File zipFile, String unzipPath) throws ZipException, IOException {
        File topFlodler = new File(unzipPath);
        if (!topFlodler.exists()) {
            topFlodler.mkdirs();
        }
        // The trailing separator keeps a sibling such as "out2" from passing the prefix check when
        // the target is "out".
        String canonicalTop = topFlodler.getCanonicalPath() + File.separator;

        final ZipFile zipfile = new ZipFile(zipFile);
        try {

        for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements(); ) {
            final ZipEntry zipEntry = e.nextElement();
            // Directory entries are skipped; their folders are created below from each file's
            // parent.
            if (zipEntry.isDirectory()) {
                continue;
            }

            final InputStream is = zipfile.getInputStream(zipEntry);

            String path = unzipPath + File.separator + zipEntry.getName();
            path = new String(path.getBytes(), "utf-8");
            File file  = new File(path);

            // 跳过会写到解压目录之外的条目
            if (!file.getCanonicalPath().startsWith(canonicalTop)) {
                is.close();
                continue;
            }

            if (!file.exists()) {
                File parenFile = file.getParentFile();
                if (!parenFile.exists()) {
                    parenFile.mkdirs();
                }
                file.createNewFile();

            }

            // An existing file at this path is truncated and overwritten.
            final OutputStream os = new FileOutputStream(file);
            int    readLen;
            int    cacheSize = 1024 * 1024; // 1M缓存区
            byte[] buff      = new byte[cacheSize];

            while ((readLen = is.read(buff)) > 0) {
                os.write(buff, 0, readLen);
            }

            is.close();
            os.close();
        }
        } finally {
            // The archive is closed even when an extraction step throws.
            zipfile.close();
        }

    }
}
