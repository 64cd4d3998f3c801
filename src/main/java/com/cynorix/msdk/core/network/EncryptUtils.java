/*
 * Encrypts a UTF-8 string with the AES transformation in TRANSFORMATION and returns the raw cipher
 * bytes; the UTF-8 bytes of the key string are the AES key itself, with no derivation step.
 */
package com.cynorix.msdk.core.network;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request bodies are AES/ECB/PKCS5Padding, keyed with the UTF-8 bytes of msdk_key (16 characters).
 */
public class EncryptUtils {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static byte[] encrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // A key whose UTF-8 form is not 16, 24 or 32 bytes long makes init throw, and that
        // exception reaches the caller through the throws clause.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
    }
}
