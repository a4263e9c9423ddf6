/*
 * A test cipher provider that marks text with the {REV} tag and stores it reversed, so "secret"
 * becomes "{REV}terces".
 */
package com.talvazo.enterprise.config.miniparser;

import com.talvazo.enterprise.config.provider.CipherAlgorithmProvider;

/**
 * A provider registered through META-INF/services with its own tag: "{REV}" and the text reversed.
 */
public class ReversingCipherAlgorithmProvider implements CipherAlgorithmProvider {

    @Override
    public String encrypt(String context) {
        return getCipherTag() + new StringBuilder(context).reverse();
    }

    @Override
    public String decrypt(String cipherText) {
        // Drops as many characters as the tag is long and then reverses the rest. It expects the
        // text to start with the tag, which is what isCipherText tests.
        return new StringBuilder(cipherText.substring(getCipherTag().length())).reverse().toString();
    }

    @Override
    public boolean isCipherText(String cipherText) {
        return cipherText != null && cipherText.startsWith(getCipherTag());
    }

    @Override
    public String getCipherTag() {
        return "{REV}";
    }
}
