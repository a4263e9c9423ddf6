/*
 * Wraps a LogRecord so it can be handed to an asynchronous writer while keeping the name of the
 * thread that logged it. The getters and setters it overrides all forward to the wrapped record,
 * so reads and changes through the wrapper act on the original. The superclass fields receive only
 * the level and message at construction. BESLogFormatter reads getThreadName from this type; for
 * other plain records it uses the current thread's name, which on a writer thread would be the
 * writer's own.
 */
package com.talvazo.enterprise.logging;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Special class to hold threaded required data or information
 *
 */
public class AsyncRecord extends LogRecord {
    /**
     * This must not be null, because both constructors and every override dereference it;
     * setRecord(null) would make later calls throw.
     */
    private LogRecord record;
    /**
     * This stays null with the one-argument constructor, and the formatter then writes "null" as
     * the thread name.
     */
    private String    threadName;

    public AsyncRecord(LogRecord record) {
        // Level and message are copied into the superclass only to satisfy its constructor; the
        // overrides below read from record instead.
        super(record.getLevel(), record.getMessage());

        this.record = record;
    }

    public AsyncRecord(LogRecord record, String threadName) {
        super(record.getLevel(), record.getMessage());

        this.record = record;
        this.threadName = threadName;
    }

    public LogRecord getRecord() {
        return record;
    }

    /**
     * Replacing the delegate switches all forwarded getters and setters to the new record, while
     * threadName stays as it was.
     */
    public void setRecord(LogRecord record) {
        this.record = record;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getThreadName() {
        return threadName;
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

    @Override
    public String getMessage() {
        return record.getMessage();
    }

    @Override
    public void setMessage(String message) {
        record.setMessage(message);
    }

    @Override
    public void setParameters(Object[] parameters) {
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
