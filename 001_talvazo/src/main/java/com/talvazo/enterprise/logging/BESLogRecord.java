/*
 * Wraps an existing LogRecord and adds a thread name and a map of string properties, which the
 * wrapped record has no place for. Each getter and setter overridden here goes straight to the
 * wrapped record, so the wrapper and the original always show the same level, message, timestamps
 * and source. The superclass gets only the level and message, because its constructor requires
 * them. The extra fields live only in the wrapper and can be set through a constructor or later
 * through their setters.
 */
package com.talvazo.enterprise.logging;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class BESLogRecord extends LogRecord {

    /**
     * The wrapped record holds the real state; the overrides below read and write it instead of
     * the fields inherited from LogRecord.
     */
    private LogRecord record;
    /**
     * Stays null when the one-argument constructor is used and setThreadName is never called.
     */
    private String threadName;
    /**
     * Kept as the same map object that was passed in, and null unless a constructor or the setter
     * supplies it.
     */
    private Map<String, String> mdcPropertyMap;

    public BESLogRecord(LogRecord record) {
        // The record must not be null, because record.getLevel() is called before the field is
        // assigned.
        super(record.getLevel(), record.getMessage());
        this.record = record;
    }

    public BESLogRecord(LogRecord record, String threadName) {
        super(record.getLevel(), record.getMessage());
        this.record = record;
        this.threadName = threadName;
    }

    public BESLogRecord(LogRecord record, String threadName, Map<String, String> mdcPropertyMap) {
        super(record.getLevel(), record.getMessage());
        this.record = record;
        this.threadName = threadName;
        this.mdcPropertyMap = mdcPropertyMap;
    }

    public Map<String, String> getMdcPropertyMap() {
        return mdcPropertyMap;
    }

    public void setMdcPropertyMap(Map<String, String> mdcPropertyMap) {
        this.mdcPropertyMap = mdcPropertyMap;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getThreadName() {
        return this.threadName;
    }

    @Override
    public String getLoggerName() {
        return record.getLoggerName();
    }

    @Override
    public ResourceBundle getResourceBundle() {
        return record.getResourceBundle();
    }

    @Override
    public String getResourceBundleName() {
        return record.getResourceBundleName();
    }

    @Override
    public long getSequenceNumber() {
        return record.getSequenceNumber();
    }

    @Override
    public Object[] getParameters() {
        return record.getParameters();
    }

    @Override
    public int getThreadID() {
        return record.getThreadID();
    }

    @Override
    public long getMillis() {
        return record.getMillis();
    }

    @Override
    public Throwable getThrown() {
        return record.getThrown();
    }

    @Override
    public String getSourceClassName() {
        return record.getSourceClassName();
    }

    @Override
    public String getSourceMethodName() {
        return record.getSourceMethodName();
    }

    /**
     * Setters write through, so any other code that holds the original record sees the change, for
     * example a new logger name.
     */
    @Override
    public void setLoggerName(String name) {
        record.setLoggerName(name);
    }

    @Override
    public void setResourceBundle(ResourceBundle bundle) {
        record.setResourceBundle(bundle);
    }

    @Override
    public void setResourceBundleName(String name) {
        record.setResourceBundleName(name);
    }

    @Override
    public Level getLevel() {
        return record.getLevel();
    }

    @Override
    public void setLevel(Level level) {
        record.setLevel(level);
    }

    @Override
    public void setSequenceNumber(long seq) {
        record.setSequenceNumber(seq);
    }

    @Override
    public void setSourceClassName(String sourceClassName) {
        record.setSourceClassName(sourceClassName);
    }

    @Override
    public void setSourceMethodName(String sourceMethodName) {
        record.setSourceMethodName(sourceMethodName);
    }

    /**
     * Reads the wrapped record, so a later setMessage is visible here, while the copy passed to
     * super in the constructor is not updated.
     */
    @Override
    public String getMessage() {
        return record.getMessage();
    }

    @Override
    public void setMessage(String message) {
        record.setMessage(message);
    }

    @Override
    public void setParameters(Object parameters[]) {
        record.setParameters(parameters);
    }

    @Override
    public void setThreadID(int threadID) {
        record.setThreadID(threadID);
    }

    @Override
    public void setMillis(long millis) {
        record.setMillis(millis);
    }

    @Override
    public void setThrown(Throwable thrown) {
        record.setThrown(thrown);
    }

}
