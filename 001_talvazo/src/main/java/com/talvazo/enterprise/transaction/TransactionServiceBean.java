/*
 * A plain mutable holder for the transaction service settings. DefaultTransactionManagerFactory
 * reads it once, when the manager is created. TransactionResourceInitializer keeps the first
 * manager it publishes, so changing a value after initialization does not affect the running
 * manager.
 */
package com.talvazo.enterprise.transaction;

import java.util.Properties;

/**
 * Settings of the transaction service: the default timeout, the transaction manager id, recovery
 * and the transaction log. The defaults are those of the "transaction-service" element.
 */
public class TransactionServiceBean {
    /**
     * Passed to TransactionManagerImpl as the default timeout in seconds; 600 seconds is ten
     * minutes.
     */
    private int defaultTransactionTimeoutSeconds = 600;
    /**
     * Passed as the last argument of the TransactionManagerImpl constructor.
     */
    private boolean txRecovery = false;
    /**
     * Encoded as UTF-8 bytes and given to XidFactoryImpl, which both the log and the manager
     * share. A null value fails with a NullPointerException before the log is opened.
     */
    private String tmId = "BESTXID";
    /**
     * A class name, not a class, handed to HOWLLog, which loads it.
     */
    private String bufferClassName = "org.objectweb.howl.log.BlockLogBuffer";
    private int bufferSizeKb = 4;
    private boolean checksumEnabled = true;
    private boolean adler32Checksum = true;
    private int flushSleepTimeMilliseconds = 50;
    /**
     * A relative value is resolved against the com.talvazo.instanceRoot system property, or
     * against user.dir if that is unset. The raw value also appears in the factory's failure
     * message and in the initializer's log line.
     */
    private String logFileDir = "txlog";
    private String logFileExt = "log";
    private String logFileName = "tx";
    /**
     * Fields from here down to threadsWaitingForceThreshold reach the HOWLLog constructor in a
     * different order from the one declared here: maxBlocksPerFile, maxBuffers, maxLogFiles,
     * minBuffers, then threadsWaitingForceThreshold. Keep the argument positions in the factory
     * when changing any of them.
     */
    private int maxLogFiles = 2;
    private int maxBlocksPerFile = -1;
    private int maxBuffers = 0;
    private int minBuffers = 4;
    private int threadsWaitingForceThreshold = -1;
    private boolean supportMultiXaresources = true;
    private boolean supportNoneXaresource = true;
    /**
     * Starts as an empty instance, so getProperties returns null only after setProperties(null).
     */
    private Properties properties = new Properties();

    public int getDefaultTransactionTimeoutSeconds() {
        return defaultTransactionTimeoutSeconds;
    }

    public void setDefaultTransactionTimeoutSeconds(int defaultTransactionTimeoutSeconds) {
        this.defaultTransactionTimeoutSeconds = defaultTransactionTimeoutSeconds;
    }

    public boolean isTxRecovery() {
        return txRecovery;
    }

    public void setTxRecovery(boolean txRecovery) {
        this.txRecovery = txRecovery;
    }

    public String getTmId() {
        return tmId;
    }

    public void setTmId(String tmId) {
        this.tmId = tmId;
    }

    public String getBufferClassName() {
        return bufferClassName;
    }

    public void setBufferClassName(String bufferClassName) {
        this.bufferClassName = bufferClassName;
    }

    public int getBufferSizeKb() {
        return bufferSizeKb;
    }

    public void setBufferSizeKb(int bufferSizeKb) {
        this.bufferSizeKb = bufferSizeKb;
    }

    public boolean isChecksumEnabled() {
        return checksumEnabled;
    }

    public void setChecksumEnabled(boolean checksumEnabled) {
        this.checksumEnabled = checksumEnabled;
    }

    public boolean isAdler32Checksum() {
        return adler32Checksum;
    }

    public void setAdler32Checksum(boolean adler32Checksum) {
        this.adler32Checksum = adler32Checksum;
    }

    public int getFlushSleepTimeMilliseconds() {
        return flushSleepTimeMilliseconds;
    }

    public void setFlushSleepTimeMilliseconds(int flushSleepTimeMilliseconds) {
        this.flushSleepTimeMilliseconds = flushSleepTimeMilliseconds;
    }

    public String getLogFileDir() {
        return logFileDir;
    }

    public void setLogFileDir(String logFileDir) {
        this.logFileDir = logFileDir;
    }

    public String getLogFileExt() {
        return logFileExt;
    }

    public void setLogFileExt(String logFileExt) {
        this.logFileExt = logFileExt;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public int getMaxLogFiles() {
        return maxLogFiles;
    }

    public void setMaxLogFiles(int maxLogFiles) {
        this.maxLogFiles = maxLogFiles;
    }

    public int getMaxBlocksPerFile() {
        return maxBlocksPerFile;
    }

    public void setMaxBlocksPerFile(int maxBlocksPerFile) {
        this.maxBlocksPerFile = maxBlocksPerFile;
    }

    public int getMaxBuffers() {
        return maxBuffers;
    }

    public void setMaxBuffers(int maxBuffers) {
        this.maxBuffers = maxBuffers;
    }

    public int getMinBuffers() {
        return minBuffers;
    }

    public void setMinBuffers(int minBuffers) {
        this.minBuffers = minBuffers;
    }

    public int getThreadsWaitingForceThreshold() {
        return threadsWaitingForceThreshold;
    }

    public void setThreadsWaitingForceThreshold(int threadsWaitingForceThreshold) {
        this.threadsWaitingForceThreshold = threadsWaitingForceThreshold;
    }

    public boolean isSupportMultiXaresources() {
        return supportMultiXaresources;
    }

    public void setSupportMultiXaresources(boolean supportMultiXaresources) {
        this.supportMultiXaresources = supportMultiXaresources;
    }

    public boolean isSupportNoneXaresource() {
        return supportNoneXaresource;
    }

    public void setSupportNoneXaresource(boolean supportNoneXaresource) {
        this.supportNoneXaresource = supportNoneXaresource;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * The "property" children of the element; later ones with the same name have replaced
     * earlier ones.
     */
    public void setProperties(Properties properties) {
        // Replaces the whole Properties object instead of merging into it, and stores the caller's
        // instance itself, so later changes the caller makes to it show through getProperties.
        this.properties = properties;
    }
}
