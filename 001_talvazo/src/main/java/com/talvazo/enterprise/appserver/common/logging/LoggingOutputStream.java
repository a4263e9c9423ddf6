package com.talvazo.enterprise.appserver.common.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Output stream that hands each completed line to a logger at a fixed level. Used to send
 * System.out and System.err to the server log.
 */
public class LoggingOutputStream extends ByteArrayOutputStream {

    private final Logger logger;

    private final Level level;

    public LoggingOutputStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    /**
     * Logs each completed line written so far as one record, without its line end; a partial line
     * waits for its end. Empty lines are dropped.
     */
    @Override
    public synchronized void flush() {
        String text = toString(Charset.defaultCharset());
        int end = text.lastIndexOf('\n');
        if (end < 0) {
            return;
        }
        reset();
        byte[] rest = text.substring(end + 1).getBytes(Charset.defaultCharset());
        write(rest, 0, rest.length);
        for (String line : text.substring(0, end).split("\r?\n")) {
            if (!line.isEmpty()) {
                logger.logp(level, "", "", line);
            }
        }
    }

    /**
     * Print stream over a LoggingOutputStream: every println becomes one log record.
     */
    public class LoggingPrintStream extends PrintStream {

        public LoggingPrintStream(LoggingOutputStream out) {
            super(out, true);
        }
    }

    /**
     * Print stream that discards everything.
     */
    public static class NullPrintStream extends PrintStream {

        public static final NullPrintStream instance = new NullPrintStream();

        private NullPrintStream() {
            super(OutputStream.nullOutputStream());
        }
    }
}
