package com.talvazo.enterprise.appserver.common.aes;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS5 padding. Encrypted bytes are the 16-byte iv followed by the cipher text, so a
 * key alone decrypts them; encrypted text is "{AES}" followed by those bytes in Base64. Without an
 * explicit key the data key of the instance (see DataKeyUtils) is used with a random iv.
 */
public class AES {

    public static final String TAG = "{AES}";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String content) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        return encrypt(content, DataKeyUtils.getDataKey(), iv);
    }

    public static String encrypt(String content, byte[] keys, byte[] iv) throws Exception {
        return TAG + Base64.getEncoder().encodeToString(encrypt(content.getBytes(StandardCharsets.UTF_8), keys, iv));
    }

    public static byte[] encrypt(byte[] bytes, byte[] keys, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(bytes);
        byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return result;
    }

    public static String decrypt(String cipherText) throws Exception {
        return decrypt(cipherText, DataKeyUtils.getDataKey());
    }

    public static String decrypt(String cipherText, byte[] keys) throws Exception {
        String encoded = cipherText.startsWith(TAG) ? cipherText.substring(TAG.length()) : cipherText;
        return new String(decrypt(Base64.getDecoder().decode(encoded), keys), StandardCharsets.UTF_8);
    }

    public static byte[] decrypt(byte[] encryptedContent, byte[] keys) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys, "AES"),
                new IvParameterSpec(encryptedContent, 0, IV_LENGTH));
        return cipher.doFinal(encryptedContent, IV_LENGTH, encryptedContent.length - IV_LENGTH);
    }
}
