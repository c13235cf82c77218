package com.bradavan.dtcloud.util;

import com.bradavan.dtcloud.DtCloudManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts credentials for the cloud: AES/ECB/PKCS5Padding under the 16 MD5 bytes of the app key
 * (UTF-8), the ciphertext as standard Base64 without line breaks.
 */
public class CipherUtil {

    public static String encrypt(String text) {
        try {
            byte[] key = MessageDigest.getInstance("MD5")
                    .digest(DtCloudManager.getAppKey().getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            throw new RuntimeException("encrypt failed", e);
        }
    }
}
