/*
 * Implements CipherAlgorithmProvider by passing each encrypt and decrypt call straight to the AES
 * helper, and marks encrypted strings with an {AES} prefix.
 */
package com.talvazo.enterprise.config.provider;

import com.talvazo.enterprise.appserver.common.aes.AES;

public class DefaultCipherAlgorithmProviderImpl implements
	CipherAlgorithmProvider {

    @Override
    public String encrypt(String context) throws Exception {
	return AES.encrypt(context);
    }

    @Override
    public String encrypt(String context, byte[] keys, byte[] iv)
	    throws Exception {
	return AES.encrypt(context, keys, iv);
    }

    @Override
    public byte[] encrypt(byte[] bytes, byte[] keys, byte[] iv)
	    throws Exception {
	return AES.encrypt(bytes, keys, iv);
    }

    @Override
    public String decrypt(String cipherText) throws Exception {
	return AES.decrypt(cipherText);
    }

    @Override
    public String decrypt(String cipherText, byte[] keys) throws Exception {
	return AES.decrypt(cipherText, keys);
    }

    @Override
    public byte[] decrypt(byte[] encryptedContent, byte[] keys)
	    throws Exception {
	return AES.decrypt(encryptedContent, keys);
    }

    @Override
    public boolean isCipherText(String cipherText) {
	// Only the prefix is checked: null counts as plain text, and any string starting with the tag,
	// for example "{AES}abc", counts as cipher text.
	return null != cipherText && cipherText.startsWith("{AES}");
    }

    @Override
    public String getCipherTag() {
	// Must stay equal to the prefix tested in isCipherText, or tagged values would not be
	// recognised.
	return "{AES}";
    }

}
