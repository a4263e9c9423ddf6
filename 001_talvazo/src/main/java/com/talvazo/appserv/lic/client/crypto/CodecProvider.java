/*
 * Hands out the shared KeyCodec and ByteCodec instances through static accessors, returning the
 * same INSTANCE on every call.
 */
package com.talvazo.appserv.lic.client.crypto;

/**
 * @desc 取编码通道 CodecProvider
 */
public final class CodecProvider {

    /**
     * 取Key的编码器
     */
    public static KeyCodec getKeyCodec() {
        return KeyCodec.INSTANCE;
    }

    /**
     * 取字节编码器
     */
    public static ByteCodec getCipherProvider() {
        return ByteCodec.INSTANCE;
    }

}
