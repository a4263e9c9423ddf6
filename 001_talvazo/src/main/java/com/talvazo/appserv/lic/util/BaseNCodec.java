package com.talvazo.appserv.lic.util;

/**
 * BaseN编码
 */
public abstract class BaseNCodec {

    /**
     * 填充
     */
    protected final byte pad;

    /**
     * 未编码块长度
     */
    private final int unencodedBlockSize;

    /**
     * 编码块长度
     */
    private final int encodedBlockSize;

    /**
     * 行长度
     */
    protected final int lineLength;

    /**
     * 行终止符长度
     */
    private final int lineSeparatorLength;

    /**
     * 构造函数，块长度固定为3和4，前两个参数不使用
     * @param unencodedBlockSize 未编码块长度
     * @param encodedBlockSize 编码块长度
     * @param lineLength 行长度
     * @param lineSeparatorLength 行终止符长度
     */
    protected BaseNCodec(final int unencodedBlockSize, final int encodedBlockSize,
            final int lineLength,
            final int lineSeparatorLength) {
        this(3, 4, lineLength,
                lineSeparatorLength, (byte) '=');

    }


    /**
     * 构造函数
     * @param unencodedBlockSize 未编码块长度
     * @param encodedBlockSize 编码块长度
     * @param lineLength 行长度
     * @param lineSeparatorLength 行终止符长度
     * @param pad 填充字符
     */
    private BaseNCodec(final int unencodedBlockSize, final int encodedBlockSize,
            final int lineLength,
            final int lineSeparatorLength, final byte pad) {
        this.unencodedBlockSize = unencodedBlockSize;
        this.encodedBlockSize = encodedBlockSize;
        final boolean useChunking = lineLength > 0 && lineSeparatorLength > 0;
        this.lineLength = useChunking ? lineLength / encodedBlockSize * encodedBlockSize : 0;
        this.lineSeparatorLength = lineSeparatorLength;
        this.pad = pad;
    }


    /**
     *
     * @param minCapacity
     *            The minimum capacity of the array.
     * @param context
     *            The context to be used
     * @return the buffer of the context
     */
    protected final byte[] ensureCapacity(final int minCapacity, final CodecContext context) {
        if (context.buffer == null) {
            context.buffer = new byte[128 ];
            context.writePos = 0;
            context.readPos = 0;
        } else if (context.buffer.length >= context.writePos + minCapacity) {
            return context.buffer;
        } else {
            final byte[] b = new byte[context.buffer.length << 1];
            System.arraycopy(context.buffer, 0, b, 0, context.buffer.length);
            context.buffer = b;
        }
        return context.buffer;
    }


    /**
     *
     * @param b
     *            byte[] array to extract the buffered data into.
     * @param bPos
     *            position in byte[] array to start extraction at.
     * @param bAvail
     *            amount of bytes we are willing to read.
     * @param context
     *            the context to be used
     * @return The number of bytes successfully extracted into the provided
     *         byte[] array. 0 length byte[] array provided, or 0 bytes avail
     *         in the provided byte[] array.
     */
    private int readFromContext(final byte[] b, final int bPos, final int bAvail, final CodecContext context) {
        if (context.buffer != null) {
            final int len = Math.min(hasData(context), bAvail);
            System.arraycopy(context.buffer, context.readPos, b, bPos, len);
            context.readPos += len;
            if (context.readPos >= context.writePos) {
                context.buffer = null; // so hasData() will return false, and this method can return -1
            }
            return len;
        }
        return context.eof ? -1 : 0;
    }


    /**
     *
     * @param context
     *
     * @return The number of bytes (needed values >= 0, not just a 1/0) needed to decide if we have reached the EOF.
     */
    private int hasData(final CodecContext context) {
        return context.buffer != null ? context.writePos - context.readPos : 0;
    }


    /**
     *
     * Encodes the given byte[] input to encoded.
     * @param input
     *            the byte[] input parameter
     * @param offset
     *            Current position in the input array
     * @param length
     *            Number of bytes in the input array to process
     * @return
     *            A newly-allocated byte[] array containing the encoded
     *            data or an empty byte[] array if the input parameter is null
     */
    public final byte[] encode(final byte[] input, int offset, int length) {
        if (input == null || length == 0) {
            return new byte[0];
        }

        final CodecContext context = new CodecContext();
        processEncode(input, offset, length, context);
        processEncode(input, offset, -1, context); /* Notify encoder of EOF. */

        // Extract buffered encoded content and return it.
        final byte[] encoded = new byte[context.writePos];
        readFromContext(encoded, 0, encoded.length, context);
        return encoded;
    }


    /**
     *
     * Decodes the given byte[] input.
     * @param input
     *            the byte[] input parameter
     * @param offset
     *            Current position in the input array
     * @param length
     *            Number of bytes in the input array to process
     * @return
     *            A newly-allocated byte[] array containing the decoded
     *            data, or the input itself if it is null or empty
     */
    public final byte[] decode(final byte[] input, int offset, int length) {
        if (input == null || input.length == 0) {
            return input;
        }

        final CodecContext context = new CodecContext();
        processDecode(input, 0, length, context);
        processDecode(input, 0, -1, context); /* Notify decoder of EOF. */

        // Extract buffered decoded content and return it.
        final byte[] decoded = new byte[context.writePos - context.readPos];
        readFromContext(decoded, 0, decoded.length, context);
        return decoded;
    }


    /**
     * 由子类实现的编码方法
     * @param input The byte array of data to encode
     * @param inPos Position to start reading data from
     * @param inAvail Amount of bytes available from input for encoding.
     * @param context the context to be used
     */
    abstract void processEncode(byte[] input, int inPos, int inAvail, CodecContext context);


    /**
     * 由子类实现的解码方法
     * @param in byte[] array of ascii data to base N decode.
     * @param inPos Position to start reading data from
     * @param inAvail Amount of bytes available from input for decoding.
     * @param context the context to be used
     */
    abstract void processDecode(byte[] in, int inPos, int inAvail, CodecContext context);


    /**
     * 是否在字母表中列出
     * @param octet The value to test
     *
     * @return Return true if the value is defined in the the encode/decode table.
     */
    protected abstract boolean isInAlphabet(byte octet);


    /**
     *
     * Tests whether a given byte array contains at least one character of the alphabet or the pad.
     *
     * @param arrayOctet
     *            byte array to test
     * @return <code>true</code> if any byte is the pad or a character in the alphabet;
     *         <code>false</code>, otherwise
     */
    protected final boolean containsAlphabetOrPad(final byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        }
        for (final byte element : arrayOctet) {
            if (pad == element || isInAlphabet(element)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 计算编码后的长度
     * @param pArray
     *            The byte[] array of binary data to base64 encode.
     * @return the length of the encoded data, including line separators
     */
    public final long getEncodedLength(final byte[] pArray) {
        // Calculate non-chunked size - rounded up to allow for padding
        // cast to long is needed to avoid possibility of overflow
        long len = ((pArray.length + unencodedBlockSize - 1) / unencodedBlockSize) * (long) encodedBlockSize;
        if (lineLength > 0) { // We're using chunking
            // Round up to nearest multiple
            len += ((len + lineLength - 1) / lineLength) * lineSeparatorLength;
        }
        return len;
    }

}
