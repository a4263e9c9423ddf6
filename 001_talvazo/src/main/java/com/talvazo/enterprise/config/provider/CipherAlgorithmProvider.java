package com.talvazo.enterprise.config.provider;

/**
 * 加解密功能提供接口
 * <p>
 */
public interface CipherAlgorithmProvider {

    /**
     * 标记密文字符串的标签
     */
    String CIPHER_TAG = "{EXT}";

    /**
     * 提供加密功能
     *
     * @param context 加密内容
     * @return 加密后字符串
     * @throws Exception e
     */
    String encrypt(String context) throws Exception;

    /**
     * 提供使用指定密钥、iv加密功能
     *
     * @param context 加密内容
     * @param keys    指定密钥
     * @param iv      指定iv
     * @return 加密后字符串
     * @throws Exception e
     */
    default String encrypt(String context, byte[] keys, byte[] iv) throws Exception {
        // Default overloads throw UnsupportedOperationException; an implementation supports keyed
        // calls only if it overrides them.
        throw new UnsupportedOperationException();
    }

    /**
     * 提供使用指定密钥、iv加密功能
     *
     * @param bytes 加密内容
     * @param keys  指定密钥
     * @param iv    指定iv
     * @return 加密字节数组
     * @throws Exception e
     */
    default byte[] encrypt(byte[] bytes, byte[] keys, byte[] iv) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * 提供解密功能
     *
     * @param cipherText 密文
     * @return 解密后字符串
     * @throws Exception e
     */
    String decrypt(String cipherText) throws Exception;

    /**
     * 提供使用指定key解密的功能
     *
     * @param cipherText 密文
     * @param keys       密钥
     * @return 解密后字符串
     * @throws Exception e
     */
    default String decrypt(String cipherText, byte[] keys) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * 提供使用指定key解密的功能
     *
     * @param encryptedContent 密文
     * @param keys             密钥
     * @return 解密后字节数组
     * @throws Exception e
     */
    default byte[] decrypt(byte[] encryptedContent, byte[] keys) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * 判断是否是密文
     *
     * @param cipherText 密文
     * @return true|false
     */
    boolean isCipherText(String cipherText);

    /**
     * 获取密文标记
     *
     * @return 标签
     */
    default String getCipherTag() {
        // The factory keys providers by this tag, so two implementations returning the same tag
        // clash.
        return CIPHER_TAG;
    }
}
