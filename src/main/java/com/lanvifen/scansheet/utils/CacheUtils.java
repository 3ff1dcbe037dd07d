/*
 * Clears app cache folders, deletes named databases, and measures and formats the size of the
 * app's storage folders. Deletion goes through one recursive helper that empties a directory but
 * keeps the directory itself. Size reporting sums file lengths recursively and formats the total
 * in binary units.
 */
package com.lanvifen.scansheet.utils;

import android.os.Environment;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.common.StoragePaths;

import java.io.File;
import java.math.BigDecimal;

public class CacheUtils {

	public static void clearCache() {
		/*delete cache directory*/
		File cacheDir = MyApplication.getInstance().getCacheDir();
		clearDirectoryFiles(cacheDir);
	}

	public static void deleteDatabase(String name) {
		try {
			MyApplication.getInstance().deleteDatabase(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clear the cache directory of the application
	 */
	public static void clearExternalCache() {
		// The external cache is only touched when external storage is mounted.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File cacheDir = MyApplication.getInstance().getExternalCacheDir();
			clearDirectoryFiles(cacheDir);
		}
	}

	/**
	 * Delete all files of directorys
	 *
	 */
	public static void clearDirectory(String path) {
		File dir = new File(path);
		clearDirectoryFiles(dir);
	}

	private static void clearDirectoryFiles(File directory){
		try {
			if (directory != null && directory.exists() && directory.isDirectory() && directory.length() > 0) {
				// Each subdirectory is emptied first so its own delete can succeed, since
				// File.delete fails on a non-empty directory.
				for (File item : directory.listFiles()) {
					if (item.isDirectory()) {
						clearDirectoryFiles(item);
					}
					item.delete();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取应用缓存总大小
	 *
	 * @return 应用缓存总大小
	 */
	public static String getTotalCacheSize() {
		long cacheSize = 0;
		try {
			// The size is the sum of the package, audio and temp directories from StoragePaths;
			// any exception leaves it at 0.
			cacheSize = getFileSize(new File(StoragePaths.packageDir)) + getFileSize(new File(StoragePaths.audioDir)) +
					getFileSize(new File(StoragePaths.tempDir));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A zero total yields an empty string rather than "0B".
		return cacheSize == 0 ? "" : formatSize(cacheSize);
	}

	/**
	 * 获取文件大小
	 *
	 * @param f
	 * @return
	 */
	public static long getFileSize(File f) {
		long size = 0;
		// 递归
		if (f.exists()) {
			// Adds the lengths of regular files and recurses into subdirectories.
			File flist[] = f.listFiles();
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getFileSize(flist[i]);
				} else {
					size = size + flist[i].length();
				}
			}
		}
		return size;
	}

	/**
	 * 转换文件大小，以B，K，M，G，T为单位
	 *
	 * @param size 文件大小，单位byte
	 * @return
	 */
	public static String formatSize(double size) {
		// 以K为单位
		double kiloByte = size / 1024;
		// Example: 500 bytes gives kiloByte 0.48, so the result is "500.0B", because size is a
		// double.
		if (kiloByte < 1) {
			return size + "B";
		}
		// 以M为单位
		double megaByte = kiloByte / 1024;
		// Example: 1536 bytes gives kiloByte 1.5 and megaByte under 1, so the result is "1.50K";
		// each larger unit is also rounded half up to two decimals.
		if (megaByte < 1) {
			// 返回的结果只保留两位小数
			return new BigDecimal(Double.toString(kiloByte))
					.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "K";
		}
		// 以G为单位
		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			return new BigDecimal(Double.toString(megaByte))
					.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M";
		}
		// 以T为单位
		double teraByte = gigaByte / 1024;
		if (teraByte < 1) {
			return new BigDecimal(Double.toString(gigaByte))
					.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "G";
		}
		return new BigDecimal(teraByte)
				.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "T";
	}
}
