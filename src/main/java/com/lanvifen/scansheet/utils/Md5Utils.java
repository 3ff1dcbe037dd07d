/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex.
 */
package com.lanvifen.scansheet.utils;

import java.security.MessageDigest;

/**
 * MD5 工具类
 */
public class Md5Utils {

    /**
     * @return 32位小写十六进制 MD5，输入为空时返回空串
     */
    public static String md5(String text) {
        if (text == null) return "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking to 0..255 stops negative bytes from printing sign-extended. Two digits
                // per byte give 32 characters for the 16-byte digest.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure also yields the empty string, the same result as null input.
            return "";
        }
    }
}
