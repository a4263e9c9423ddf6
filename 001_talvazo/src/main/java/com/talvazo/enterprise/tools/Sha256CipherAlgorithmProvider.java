/*
 * Turns a 'user:password' string into an SSHA-encoded SHA-256 hash. encrypt splits and checks the
 * input, then encodePassword turns the password into bytes, gets a salt for the realm and user
 * from FileRealmHelper, hashes salt and password, and encodes the result.
 */
package com.talvazo.enterprise.tools;

import com.talvazo.enterprise.appserver.common.security.FileRealmHelper;
import com.talvazo.enterprise.appserver.common.security.SSHA;
import com.talvazo.enterprise.appserver.common.security.Utility;

import java.nio.charset.Charset;

public class Sha256CipherAlgorithmProvider  {
    
    public static final String ALGO_SHA256 = "SHA-256";
    
    private final String realmName;
    
    
    public Sha256CipherAlgorithmProvider(String realmName) {
        this.realmName = realmName;
    }

    
    public String encrypt(String content) throws Exception {
        int index = content.indexOf(':');
        // Rejects a missing colon (index -1), an empty username (index 0) and an empty password
        // (colon last). Splitting at the first colon lets the password hold colons, so 'admin:a:b'
        // gives user 'admin' and password 'a:b'.
        if (index <= 0 || index == content.length() - 1) {
            throw new IllegalArgumentException("Invalid content, expect contains username and password, concat with ':'.");
        }
        
        String userName = content.substring(0, index);
        String password = content.substring(index + 1);
        
        return encodePassword(userName, password);
    }

    
    public String encodePassword(String userName, String password) {
        byte[] pwdBytes;
        try {
            // Uses the platform default charset's name, so the bytes and the hash may differ
            // between machines; a conversion failure is rethrown unchecked.
            pwdBytes = Utility.convertCharArrayToByteArray(password.toCharArray(), Charset.defaultCharset().displayName());
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
        
        byte[] salt = FileRealmHelper.getUserSalt(realmName, userName, pwdBytes);
        byte[] hash = SSHA.compute(salt, pwdBytes, ALGO_SHA256);
        return SSHA.encode(salt, hash, ALGO_SHA256);
    }
    
}
