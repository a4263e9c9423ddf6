/*
 * Static helpers for license cryptography: generate a 2048-bit RSA key pair, sign bytes with a
 * PKCS#8-encoded DSA private key, and decrypt bytes with an RSA private key or an AES key. Each
 * method does its work inside a try block and passes any failure, checked or not, to sneakyThrow.
 * Callers therefore get the original exception type even though none of the signatures declare
 * one. The AES path runs both its input and its output through ByteCodec.INSTANCE.convert around
 * the cipher call.
 */
package com.talvazo.appserv.lic.client.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * @desc 证书加密
 */
public final class KeyCipher {

    /**
     * RSA 密钥对
     */
    public static java.security.KeyPair generateRsaKeyPair() {
        try {
            final var algorithm = "RSA";
            final java.security.KeyPairGenerator kpg = java.security.KeyPairGenerator.getInstance(algorithm);
            kpg.initialize(2048);
            return kpg.generateKeyPair();
        } catch (Throwable cause) {
            throw sneakyThrow(cause);
        }
    }

    /**
     * DSA 签名
     */
    public static byte[] signDsa(byte[] signedPayload, byte[] inputFile) {
        try {
            final var algorithm = "DSA";
            // The first argument is the private key, parsed as PKCS#8, and the second is the data
            // to sign; the Signature algorithm is taken from the key factory, so the key type and
            // the signature type stay matched.
            final java.security.spec.PKCS8EncodedKeySpec privateKeySpec = new java.security.spec.PKCS8EncodedKeySpec(signedPayload);
            java.security.KeyFactory keyFactory = java.security.KeyFactory.getInstance(algorithm);
            java.security.PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
            java.security.Signature signature = java.security.Signature.getInstance(keyFactory.getAlgorithm());
            signature.initSign(privateKey);
            signature.update(inputFile);
            return signature.sign();
        } catch (Throwable cause) {
            throw sneakyThrow(cause);
        }
    }

    /**
     * RSA 解密
     */
    public static byte[] decryptRsa(byte[] decryptInfo, byte[] keyInfo) {
        try {
            final var algorithm = "RSA";
            final java.security.KeyFactory kf = java.security.KeyFactory.getInstance(algorithm);
            final java.security.PrivateKey keyPrivate = kf.generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(keyInfo));

            // 对数据解密
            final Cipher cipher = Cipher.getInstance(kf.getAlgorithm());
            // A key that is not valid PKCS#8 RSA fails earlier, in generatePrivate, and bad
            // ciphertext fails in doFinal; both failures reach the caller unchanged.
            cipher.init(Cipher.DECRYPT_MODE, keyPrivate);
            return cipher.doFinal(decryptInfo);
        } catch (Throwable cause) {
            throw sneakyThrow(cause);
        }
    }

    /**
     * AES 解密
     */
    public static byte[] encryptAes(byte[] decryptInfo, byte[] keyInfo) {
        try {
            final var algorithm = "AES";

            // 输入转换
            byte[] content = ByteCodec.INSTANCE.convert(decryptInfo);

            // 生成密钥
            SecretKeySpec keySpec = new SecretKeySpec(keyInfo, algorithm);

            // 生成Cipher对象,指定AES算法
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            // 根据密钥，对Cipher对象进行初始化，DECRYPT_MODE表示解密模式
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            // The key must be 16, 24 or 32 bytes or init throws, and input whose length or padding
            // does not fit PKCS5 in ECB blocks makes doFinal throw.
            byte[] result = cipher.doFinal(content);

            // 输出转换
            return ByteCodec.INSTANCE.convert(result);
        } catch (Throwable cause) {
            throw sneakyThrow(cause);
        }
    }

    /**
     * 不经声明地重新抛出任意异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable cause) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...), so the
        // compiler treats the catch block as ending there.
        throw (T) cause;
    }

}
