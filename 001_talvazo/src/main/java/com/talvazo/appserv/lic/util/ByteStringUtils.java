package com.talvazo.appserv.lic.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Utility class to deal with byte arrays, and Strings. Byte arrays of US-ASCII
 * or UTF-8 Strings, and Strings.
 */
public final class ByteStringUtils {



    /**
     * Returns the String as UTF-8 bytes.
     *
     * @param string
     *            a String
     * @return byte array
     */
    public static byte[] toUtf8Bytes(String string) {
        Charset charset = StandardCharsets.UTF_8;
        return string == null ? null : string.getBytes(charset);
    }


    private static String toStringWithCharset(byte[] bytes, Charset charset) {
        return bytes == null ? null : new String(bytes, charset);
    }

    /**
     * Converts a byte[] to a (Unicode) String using US-ASCII encoding.
     *
     * @param bytes a byte[]
     * @return a String
     */
    public static String toAsciiString(byte[] bytes) {
        return toStringWithCharset(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Converts a byte[] to a (Unicode) String using UTF-8 encoding.
     *
     * @param bytes a byte[]
     * @return a String
     */
    public static String toUtf8String(byte[] bytes) {
        return toStringWithCharset(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Test if the String is null, empty ("") or contains only whitespace ({@code <= ' '})
     * .
     *
     * @param string
     *            a String
     * @return true if string is blank
     */
    public static boolean isBlank(String string) {
        return string == null || string.trim().length() == 0;
    }

}
