/*
 * Small file-system helpers that wrap java.io.File checks and return null or false instead of
 * throwing, plus a helper that derives a file name from a path or URL.
 */
package com.lanvifen.scansheet.utils;

import java.io.File;

/**
 * Description : 文件创建删除工具类
 *
 */

public class FileUtils {

    /**
     *
     * @param packageDir 存储目录
     *
     */
    public static boolean createDir(String packageDir) {
        // Returns true without changes when anything already exists at the path; mkdirs also
        // creates any missing parent directories.
        File f1 = new File(packageDir);
        if (f1.exists())
            return true;
        return f1.mkdirs();
    }

    public static File getExistingFile(String path) {
        File file = new File(path);
        if(file.exists()) {
            return file;
        } else {
            return null;
        }
    }

    public static File[] listFiles(String path) {
        File file = new File(path);
        if(file.exists() && file.isDirectory()) {
            return file.listFiles();
        } else {
            return null;
        }
    }

    public static boolean exists(String path) {
        File file = new File(path);
        if(file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false for null or missing files, and when deletion fails or throws.
     */
    public static boolean deleteFile(File file) {
        if (file != null && file.exists()) {
            try {
                return file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Treats null, which listFiles returns for a missing path, the same as an empty array.
     */
    public static boolean isEmpty(File[] files) {
        return files == null || files.length == 0;
    }

    /**
     * 根据路径名截取文件名
     *
     * @param path url
     * @return 文件name
     */
    public static String getFileName(String path) {
        if (!"".equals(path) && path != null) {
            String name;
            String[] tem = path.split("/");
            int length = tem.length;
            if (length <= 1) {
                name = path;
            } else {
                name = tem[tem.length - 1];
                // A last segment of three characters or fewer gets the segment before it as a
                // prefix: ".../img/ab" gives "img_ab".
                if (name == null || name.length() <= 3) {
                    name = tem[tem.length - 2] + "_" + tem[tem.length - 1];
                }
                if (name.contains("?")) {
                    name = name.substring(0, name.indexOf("?"));
                }
            }
            return name;
        }
        return "";
    }
}
