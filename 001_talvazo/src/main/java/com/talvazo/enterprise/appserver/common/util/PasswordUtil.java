/*
 * Returns the password as given unless the cipher factory recognizes it as cipher text, in which
 * case the factory decrypts it.
 */
package com.talvazo.enterprise.appserver.common.util;

import com.talvazo.enterprise.config.provider.CipherAlgorithmProviderFactory;

public class PasswordUtil {

    /**
     * Cipher text (e.g. "{AES}...") is decrypted; anything else comes back unchanged.
     */
    public static String decrypt(String password) {
        CipherAlgorithmProviderFactory factory = CipherAlgorithmProviderFactory.getInstance();
        if (!factory.isCipherText(password)) {
            return password;
        }
        try {
            return factory.decrypt(password);
        } catch (Exception e) {
            // Any decryption failure becomes an unchecked exception, so callers need no try block.
            throw new IllegalStateException("Failed to decrypt password.", e);
        }
    }
}
