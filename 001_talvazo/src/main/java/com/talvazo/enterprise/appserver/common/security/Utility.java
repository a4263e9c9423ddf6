package com.talvazo.enterprise.appserver.common.security;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class Utility {

    /**
     * The chars encoded in the named charset; a char it cannot encode is an error.
     */
    public static byte[] convertCharArrayToByteArray(char[] chars, String charsetName)
            throws CharacterCodingException {
        ByteBuffer buffer = Charset.forName(charsetName).newEncoder().encode(CharBuffer.wrap(chars));
        return Arrays.copyOf(buffer.array(), buffer.limit());
    }
}
