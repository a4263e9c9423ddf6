/*
 * Mutable per-call state shared by BaseNCodec's buffer, read and write steps.
 */
package com.talvazo.appserv.lic.util;

/**
 * 编码上下文类
 */
final class CodecContext {

    byte[] buffer;
    int currentLinePos;
    boolean eof;
    int modulus;
    int readPos;
    int workArea;
    int writePos;
}
