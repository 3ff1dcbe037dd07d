/*
 * Decrypts Base64 text with AES in ECB mode with PKCS5 padding, using the key's UTF-8 bytes
 * directly as the AES key.
 */
package com.lanvifen.http;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 解密(AES/ECB/PKCS5Padding，密文为 Base64，密钥为 16 位字符串)
 */
public class AesUtils {

    public static String decrypt(String cipherText, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Keys whose UTF-8 bytes are not 16, 24 or 32 long are rejected by init.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return new String(cipher.doFinal(Base64Codec.decode(cipherText.trim())), "UTF-8");
    }
}
