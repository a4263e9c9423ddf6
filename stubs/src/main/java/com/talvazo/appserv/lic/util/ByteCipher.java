/*
 * Stands in for the licence-file cipher of the licence subsystem (the cipher of bes.lic, of the
 * licence text and of .installtime), which is not available. Every method refuses, so no licence
 * file or text can be read or written.
 */
package com.talvazo.appserv.lic.util;

import com.talvazo.appserv.lic.exception.LicenseInvalidException;

public final class ByteCipher {

    private static final String REFUSED = "The license cipher is not available.";

    private ByteCipher() {
    }

    public static byte[] encrypt(byte[] data) throws LicenseInvalidException {
        throw new LicenseInvalidException(REFUSED);
    }

    public static byte[] decrypt(byte[] data) throws LicenseInvalidException {
        throw new LicenseInvalidException(REFUSED);
    }

    public static byte[] decrypt(String data) throws LicenseInvalidException {
        throw new LicenseInvalidException(REFUSED);
    }

    public static String encode(byte[] data) {
        throw new IllegalStateException(REFUSED);
    }
}
