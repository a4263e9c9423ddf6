package com.talvazo.enterprise.logging;

import com.talvazo.enterprise.logging.util.RuntimeConstant;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logger that fills in the caller's source location when needed and wraps each record with the
 * logging thread's name.
 */
public class BESLogger extends Logger {

    protected BESLogger(String name, String resourceBundleName) {
        super(name, resourceBundleName);
    }

    public static Logger getLogger(String name) {
        return getLogger(name, null);
    }

    public static Logger getLogger(String name, String resourceBunduleName) {
        // If creating the logger with the bundle name fails, it retries with no bundle, so a bad
        // bundle name never stops logging.
        try {
            return new BESLogger(name, resourceBunduleName);
        } catch (Exception e) {
            // Use the super-constructor to support a logger name
            // without a Resource bundle name.
            return new BESLogger(name, null);
        }
    }

    public void log(LogRecord record) {
        if (needLogSource(record)) {
            // The record's class name is passed so the locator can pick the stack frame of the
            // real caller.
            StackTraceElement locationInfo = LoggingCallerLocator.getLocationInfo(record.getClass().getName());
            if (null != locationInfo) {
                record.setSourceClassName(locationInfo.getClassName());
                record.setSourceMethodName(locationInfo.getMethodName());
            }
        }
        // Existing BESLogRecords are not wrapped again, so the thread name they already carry is
        // kept.
        if (!(record instanceof BESLogRecord)) {
            record = new BESLogRecord(record, Thread.currentThread().getName());
        }
        super.log(record);
    }


    /**
     * If logging the source is enabled or the level is <= FINE, then we should log the source or location.
     * 
     */
    private static boolean needLogSource(LogRecord record) {
        // Source lookup costs a stack walk, so it runs only when enabled globally or for FINE,
        // FINER, FINEST and ALL.
        return RuntimeConstant.LOG_SOURCE_IN_KEY_VALUE || record.getLevel().intValue() <= Level.FINE.intValue();
    }
}
