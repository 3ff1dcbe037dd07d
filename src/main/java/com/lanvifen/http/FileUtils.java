/*
 * Static helpers over java.io.File for existence checks, extension extraction and renaming.
 */
package com.lanvifen.http;

import java.io.File;

public class FileUtils {

    public static boolean fileExists(String path) {
    	if (path == null || path.isEmpty()) {
    		return false;
    	}

    	try {
    		File f = new File(path);
    		return f.exists();
    	}
    	catch(Exception ex)
    	{
    		// Any exception, such as a SecurityException, is reported as "not found".
    		return false;
    	}
    }

    public static String getFileExtension(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            int i = fileName.lastIndexOf('.');
            // Needs a dot that is not the last character: "a.tar.gz" gives "gz", while "notes."
            // and "README" give "".
            if (i > -1 && i < fileName.length() - 1) {
                return fileName.substring(i + 1);
            }
        }
        return "";
    }

    public static boolean renameFile(String fileName, String newFileName) {
        File file = new File(fileName);
        File newFile = new File(newFileName);

        // Directories and missing sources return false without attempting the rename.
        if (file.exists() && file.isFile()) {
            return file.renameTo(newFile);
        }
        return false;
    }
}
