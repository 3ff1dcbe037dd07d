// Stand-in for the SingSound SDK's record of an unzipped resource (com.constraint), proprietary: the zip's MD5 and each
// file's MD5, kept as JSON {"zipMd5":..,"files":{name:md5}} under the "ssound_sdk" preference.
package com.constraint;

import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZipMD5Entity {
    public boolean hasRecord;
    public String zipMd5;

    public ZipMD5Entity(String saved) {
        JSONObject json = parse(saved);
        hasRecord = json.has("zipMd5");
        zipMd5 = json.optString("zipMd5", null);
    }

    private static JSONObject parse(String saved) {
        try {
            return new JSONObject(saved);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    private static JSONObject files(String saved) {
        JSONObject files = parse(saved).optJSONObject("files");
        return files == null ? new JSONObject() : files;
    }

    /** The files under the resource folder (all of them: no kind is told apart here). */
    public static List<String> getFilePaths(File dir, OffLineSourceEnum kind) {
        List<String> paths = new ArrayList<>();
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) paths.addAll(getFilePaths(f, kind));
                else paths.add(f.getAbsolutePath());
            }
        }
        return paths;
    }

    public void saveFileMd5(JSONObject files, SharedPreferences prefs, String fileName, String fileMd5, String zipMd5) {
        try {
            files.put(fileName, fileMd5);
            prefs.edit().putString("ssound_sdk", new JSONObject().put("zipMd5", zipMd5).put("files", files).toString()).apply();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        this.zipMd5 = zipMd5;
        hasRecord = true;
    }

    public int getFileCount(String saved) {
        return files(saved).length();
    }

    public String getFileMd5(String saved, String fileName) {
        return files(saved).optString(fileName, "");
    }
}
