package com.talvazo.enterprise.hc.core.http.nio;

import org.apache.hc.core5.http.nio.StreamChannel;
import org.apache.hc.core5.annotation.Contract;
import org.apache.hc.core5.annotation.ThreadingBehavior;
import org.apache.hc.core5.http.Header;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Data stream channel allows sending a stream data if unknown length.
 *
 */
@Contract(threading = ThreadingBehavior.SAFE)
public interface DataStreamChannel extends StreamChannel<ByteBuffer> {

    /**
     * Activates output events for the channel.
     */
    void requestOutput();

    /**
     * Writes bytes from the buffer and returns how many were taken, which may be fewer than remain
     * when the channel cannot accept more.
     */
    @Override
    int write(ByteBuffer src) throws IOException;

    /**
     * Ends the stream, sending the given trailers after the data; no further writes follow this
     * call.
     */
    void endStream(List<? extends Header> trailers) throws IOException;
}
