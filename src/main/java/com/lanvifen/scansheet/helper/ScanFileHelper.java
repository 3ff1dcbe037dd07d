/*
 * Looks up a stored file for an id at a path made of the audio directory, the decimal id and the
 * extension; for example, id 42 with ".mp3" gives AUDIO_DIR + "42.mp3".
 */
package com.lanvifen.scansheet.helper;

import com.lanvifen.scansheet.common.StoragePaths;
import com.lanvifen.scansheet.utils.FileUtils;

import java.io.File;

/**
 * Describe: 扫描文件帮助类
 */
public class ScanFileHelper {

    public static File getScanFile(long id, String extension) {
        String key = String.format("%s%d%s", StoragePaths.AUDIO_DIR, id, extension);
        return FileUtils.getExistingFile(key);
    }

    public static boolean hasScanFile(long id, String extension) {
        String key = String.format("%s%d%s", StoragePaths.AUDIO_DIR, id, extension);
        return FileUtils.exists(key);
    }


}
