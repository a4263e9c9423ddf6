package com.talvazo.enterprise.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * Log formatter writing pipe-separated records.
 * 
 **/
public class BESLogFormatter extends Formatter {

    /**
     * the field separator character (pipe)
     */
    private static final char FIELD_SEPARATOR = '|';
    public static final char NVPAIR_SEPARATOR = ';';
    public static final char NV_SEPARATOR = '=';

    private static final String RECORD_BEGIN_MARKER = "##|";
    /**
     * Each record ends with "|##" and a line separator, so a file can be split on record
     * boundaries.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
    private static final String RECORD_END_MARKER = FIELD_SEPARATOR + "##" + LINE_SEPARATOR;
    /**
     * Turned on only when the system property is exactly "true".
     */
    private static boolean LOG_SOURCE_IN_KEY_VALUE = false;
    private static boolean RECORD_NUMBER_IN_KEY_VALUE = false;

    /**
     * Counts records per formatter instance; it is not synchronized.
     */
    private long recordNumber = 0;
    private static final String timeFormat = "yyyy-MM-dd HH:mm:ss.SSS";
    static {
        String logSource = System.getProperty("com.talvazo.logging.keyvalue.logsource");
        if ((logSource != null) && (logSource.equals("true"))) {
            // Ok you want the logsource
            LOG_SOURCE_IN_KEY_VALUE = true;
        }
        String recordCount = System.getProperty("com.talvazo.logging.keyvalue.recordnumber");
        if ((recordCount != null) && (recordCount.equals("true"))) {
            // Ok you want the record number
            RECORD_NUMBER_IN_KEY_VALUE = true;
        }
    }

    /**
     * convert the LogRecord to a string to be printed in the log file
     */
    @Override
    public String format(LogRecord r) {

        StringBuilder text = new StringBuilder();
        text.append(RECORD_BEGIN_MARKER);

        // this timestamp is the format in log files
        SimpleDateFormat dateFormatter = new SimpleDateFormat(timeFormat);

        text.append(dateFormatter.format(r.getMillis()));

        text.append(FIELD_SEPARATOR);

        // Print the error level
        text.append(r.getLevel());

        text.append(FIELD_SEPARATOR);

        // module name
        String modName = LogManager.getLogManager().getProperty(r.getLoggerName() + ".module");
        // The logger's module property overrides the logger name; a literal "null" counts as
        // unset.
        if (modName == null || "null".equals(modName)) {
            modName = r.getLoggerName();
        }
        text.append(modName);

        text.append(FIELD_SEPARATOR);

        text.append("_ThreadID").append(NV_SEPARATOR);
        text.append(r.getThreadID());
        text.append(NVPAIR_SEPARATOR);

        text.append("_ThreadName").append(NV_SEPARATOR);
        // A wrapped or server record carries the logging thread's name; otherwise the formatting
        // thread's name is used.
        if (r instanceof AsyncRecord) {
            text.append(((AsyncRecord) r).getThreadName());
        } else if (r instanceof BESLogRecord) {
            text.append(((BESLogRecord) r).getThreadName());
        } else {
            text.append(Thread.currentThread().getName());
        }

        text.append(FIELD_SEPARATOR);

        Level level = r.getLevel();
        // if requested, or the level is FINE or more detailed, we want the logging source
        if (LOG_SOURCE_IN_KEY_VALUE || (level.intValue() <= Level.FINE.intValue())) {
            // get the classname
            text.append("ClassName").append(NV_SEPARATOR);
            text.append(r.getSourceClassName());
            text.append(';');

            // get the method name
            text.append("MethodName").append(NV_SEPARATOR);
            text.append(r.getSourceMethodName());
            text.append(';');

        }

        if (RECORD_NUMBER_IN_KEY_VALUE) {
            // insert the record number
            text.append("RecordNumber").append(NV_SEPARATOR);
            text.append(recordNumber++).append(';');
        }

        // The extra separator closes the key-value field whenever one was written.
        if (LOG_SOURCE_IN_KEY_VALUE || RECORD_NUMBER_IN_KEY_VALUE || (level.intValue() <= Level.FINE.intValue())) {
            text.append(FIELD_SEPARATOR);
        }

        // Print the message
        text.append(LogUtil.escape(formatMessage(r)));

        // Print an exception, if present
        if (r.getThrown() != null) {
            text.append(LINE_SEPARATOR);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            r.getThrown().printStackTrace(pw);

            pw.close();
            text.append(LogUtil.escape(sw.toString()));
        }

        // terminate the record with a marker so that we can split the file on record barriers.
        text.append(RECORD_END_MARKER);

        return text.toString();
    }

}
