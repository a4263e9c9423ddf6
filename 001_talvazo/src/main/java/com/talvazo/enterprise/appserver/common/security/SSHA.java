package com.talvazo.enterprise.appserver.common.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Salted message digests in the form "{SSHA256}" (or "{SSHA}" for SHA-1) followed by the Base64
 * of the digest and then the salt.
 */
public class SSHA {

    public static final String ALGO_SHA256 = "SHA-256";

    /**
     * The digest of the password followed by the salt.
     */
    public static byte[] compute(byte[] salt, byte[] password, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(password);
            md.update(salt);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String encode(byte[] salt, byte[] hash, String algorithm) {
        byte[] all = Arrays.copyOf(hash, hash.length + salt.length);
        System.arraycopy(salt, 0, all, hash.length, salt.length);
        return tag(algorithm) + Base64.getEncoder().encodeToString(all);
    }

    /**
     * The salt of an encoded value made with the algorithm, or null when the value is not one.
     */
    public static byte[] decodeSalt(String encoded, String algorithm) {
        String tag = tag(algorithm);
        if (encoded == null || !encoded.startsWith(tag)) {
            return null;
        }
        try {
            byte[] all = Base64.getDecoder().decode(encoded.substring(tag.length()));
            int hashLength = MessageDigest.getInstance(algorithm).getDigestLength();
            return all.length > hashLength ? Arrays.copyOfRange(all, hashLength, all.length) : null;
        } catch (IllegalArgumentException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static String tag(String algorithm) {
        return ALGO_SHA256.equals(algorithm) ? "{SSHA256}" : "{SSHA}";
    }
}
