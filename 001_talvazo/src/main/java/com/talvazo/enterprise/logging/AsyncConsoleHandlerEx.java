package com.talvazo.enterprise.logging;

import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Console handler of the server log: prints every record it is given to the standard output the
 * JVM started with, in the server log format, from the background thread of the asynchronous file
 * handlers, so console and file keep the same order.
 */
public class AsyncConsoleHandlerEx extends StreamHandler {

    private volatile boolean closed;

    public AsyncConsoleHandlerEx() {
        super(System.out, new BESLogFormatter());
        setLevel(Level.ALL);
        setErrorManager(new ErrorManager());
    }

    @Override
    public void publish(LogRecord record) {
        if (closed || !isLoggable(record)) {
            return;
        }
        LogRecord queued = AsyncFileHandler.detach(record);
        AsyncFileHandler.submit(() -> {
            super.publish(queued);
            flush();
        });
    }

    /**
     * Waits for the queued records and flushes; the standard output stays open.
     */
    @Override
    public void close() {
        closed = true;
        AsyncFileHandler.awaitQueued();
        flush();
    }
}
