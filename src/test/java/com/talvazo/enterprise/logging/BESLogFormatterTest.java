/*
 * Formats one FINE record that carries an exception, wrapped in an AsyncRecord with a thread name,
 * through BESLogFormatter, and checks the field layout and that the message cannot end the record
 * early.
 */
package com.talvazo.enterprise.logging;

import org.junit.jupiter.api.Test;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import static org.junit.jupiter.api.Assertions.assertTrue;

class BESLogFormatterTest {

    @Test
    void fineRecordClosesTheKeyValueFieldAndMessageCannotEndTheRecord() {
        // The message holds the record terminator text, so the formatter must escape it.
        LogRecord record = new LogRecord(Level.FINE, "a |## b");
        record.setLoggerName("com.acme.X");
        record.setSourceClassName("com.acme.X");
        record.setSourceMethodName("run");
        record.setThrown(new IllegalStateException("boom"));

        String text = new BESLogFormatter().format(new AsyncRecord(record, "worker-1"));

        // Expected layout: the opening marker, timestamp, level, logger, thread id and name,
        // ClassName and MethodName for a FINE record, the message with each '#' escaped by a
        // backslash, the stack trace, then the closing marker and a line separator.
        assertTrue(text.matches("(?s)##\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\|FINE\\|com\\.acme\\.X"
                + "\\|_ThreadID=\\d+;_ThreadName=worker-1\\|ClassName=com\\.acme\\.X;MethodName=run;\\|a \\|\\\\#\\\\# b"
                + "\\Rjava\\.lang\\.IllegalStateException: boom\\R.*\\|##\\R"), text);
        // The first "|##" must be the final one, three characters plus a line separator from the
        // end, so the escaped message holds none.
        assertTrue(text.indexOf("|##") == text.length() - 3 - System.lineSeparator().length(), text);
    }
}
