package com.talvazo.appserv.lic.client.crypto;

import java.util.Base64;

/**
 * Base64 encoder for keys, signatures and cached license data.
 */
public final class KeyCodec {

    public static final KeyCodec INSTANCE = new KeyCodec();

    private KeyCodec() {
    }

    public byte[] encode(byte[] src) {
        return Base64.getEncoder().encode(src);
    }

    public String encodeToString(byte[] src) {
        return Base64.getEncoder().encodeToString(src);
    }
}
