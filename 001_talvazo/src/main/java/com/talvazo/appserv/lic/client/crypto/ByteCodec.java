package com.talvazo.appserv.lic.client.crypto;

import java.util.Base64;

/**
 * Base64 decoder for keys and license data sent by the license server or kept in the cache.
 */
public final class ByteCodec {

    public static final ByteCodec INSTANCE = new ByteCodec();

    private ByteCodec() {
    }

    public byte[] decode(String src) {
        return Base64.getDecoder().decode(src);
    }

    public byte[] decode(byte[] src) {
        return Base64.getDecoder().decode(src);
    }

    /**
     * Same as decode(byte[]).
     */
    public byte[] convert(byte[] src) {
        return decode(src);
    }
}
