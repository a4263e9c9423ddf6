/*
 * Connector subclass that offers typed JavaBean-style setters and forwards each one to the
 * inherited setProperty as a string key and value. Numbers and booleans become their text, so 8080
 * becomes "8080" and true becomes "true". Most String arguments pass through String.valueOf, so a
 * null argument arrives as the text "null". The String overloads of setMaxThreads and
 * setMinSpareThreads are the exceptions and pass their value unchanged. None of the setters writes
 * the instance fields.
 */
package com.talvazo.enterprise.web;

import com.talvazo.enterprise.webtier.connector.Connector;

public class BESCoyoteConnector extends Connector {

    /**
     * The two literals join with no separator into one fully qualified class name, held as text.
     */
    private static final String CRANE_CONNECTOR = "com.talvazo.enterprise.web.connector."
            + "crane.CraneHttpProtocol";

    /**
     * These fields are plain state for this class and its subclasses. The setters below change
     * only properties passed to setProperty, so these fields do not reflect setter calls.
     */
    protected boolean recycleObjects;

    protected int maxAcceptWorkerThreads;

    protected int maxReadWorkerThreads;

    protected int processorWorkerThreadsTimeout;

    protected int minProcessorWorkerThreadsIncrement;

    protected int minAcceptQueueLength;

    protected int minReadQueueLength;

    protected int minProcessorQueueLength;

    protected boolean useDirectByteBuffer;

    private int keepAliveTimeoutInSeconds;

    private int keepAliveThreadCount;

    private boolean chunkingDisabled;

    private int queueSizeInBytes = 4096;

    protected int ssBackLog = 4096;

    protected int socketReceiveBufferSize = -1;

    protected int socketSendBufferSize = -1;

    /**
     * Public and mutable, so any caller can change it directly without going through setProperty.
     */
    public int selectorReadThreadsCount = 0;

    protected String defaultResponseType = "text/plain; charset=iso-8859-1";

    /**
     * The protocol string is handed unchanged to the Connector constructor.
     */
    public BESCoyoteConnector(String protocol) {
        super(protocol);
    }
    
    /**
     * Passes the string as is, so a null reaches setProperty as null. It writes the same
     * "maxThreads" key as the int overload further down.
     */
    public void setMaxThreads(String maxThreads) {
        setProperty("maxThreads", maxThreads);
    }
    
    /**
     * Like the String setMaxThreads, this passes the value unchanged and shares its key with the
     * int overload of setMinSpareThreads.
     */
    public void setMinSpareThreads(String minSpareThreads) {
        setProperty("minSpareThreads", minSpareThreads);
    }
    
    /**
     * The int is turned into decimal text, so 20000 is stored as "20000" under "keepAliveTimeout".
     */
    public void setKeepAliveTimeout(int keepAliveTimeout) {
        setProperty("keepAliveTimeout", String.valueOf(keepAliveTimeout));
    }
    
    public void setMaxKeepAliveRequests(int maxKeepAliveRequests) {
        setProperty("maxKeepAliveRequests", String.valueOf(maxKeepAliveRequests));
    }

    /**
     * String.valueOf turns a null alias into the text "null" rather than leaving the property
     * null.
     */
    public void setKeyAlias(String keyAlias) {
        setProperty("keyAlias", String.valueOf(keyAlias));
    }

    /**
     * The keystore and truststore setters that follow use the same pattern. The key equals the
     * method name without "set", with a lower-case first letter.
     */
    public void setKeyPass(String keyPass) {
        setProperty("keyPass", String.valueOf(keyPass));
    }

    public void setKeystoreFile(String keystoreFile) {
        setProperty("keystoreFile", String.valueOf(keystoreFile));
    }

    public void setKeystorePass(String keystorePass) {
        setProperty("keystorePass", String.valueOf(keystorePass));
    }

    public void setKeystoreType(String keystoreType) {
        setProperty("keystoreType", String.valueOf(keystoreType));
    }

    public void setTruststoreFile(String truststoreFile) {
        setProperty("truststoreFile", String.valueOf(truststoreFile));
    }

    public void setTruststorePass(String truststorePass) {
        setProperty("truststorePass", String.valueOf(truststorePass));
    }

    public void setTruststoreType(String truststoreType) {
        setProperty("truststoreType", String.valueOf(truststoreType));
    }

    public void setCiphers(String ciphers) {
        setProperty("ciphers", String.valueOf(ciphers));
    }

    public void setClientAuth(String clientAuth) {
        setProperty("clientAuth", String.valueOf(clientAuth));
    }

    public void setSslEnabledProtocols(String sslEnabledProtocols) {
        setProperty("sslEnabledProtocols", String.valueOf(sslEnabledProtocols));
    }

    /**
     * The three certificate setters use keys with an "SSL" prefix and a capital letter, such as
     * "SSLCertificateChainFile", not the method-derived name.
     */
    public void setCertificateChainFile(String certificateChainFile) {
        setProperty("SSLCertificateChainFile", String.valueOf(certificateChainFile));
    }

    public void setCertificateKeyFile(String certificateKeyFile) {
        setProperty("SSLCertificateKeyFile", String.valueOf(certificateKeyFile));
    }

    public void setCertificateFile(String certificateFile) {
        setProperty("SSLCertificateFile", String.valueOf(certificateFile));
    }

    public void setSslImplementationName(String sslImplementationName) {
        setProperty("sslImplementationName", String.valueOf(sslImplementationName));
    }

    public void setTrustManagerClassName(String trustManagerClassName) {
        setProperty("trustManagerClassName", String.valueOf(trustManagerClassName));
    }

    public void setTrustMaxCertLength(String trustMaxCertLength) {
        setProperty("trustMaxCertLength", String.valueOf(trustMaxCertLength));
    }

    public void setTruststoreAlgorithm(String truststoreAlgorithm) {
        setProperty("truststoreAlgorithm", String.valueOf(truststoreAlgorithm));
    }

    public void setTruststoreProvider(String truststoreProvider) {
        setProperty("truststoreProvider", String.valueOf(truststoreProvider));
    }

    public void setSslProtocol(String sslProtocol) {
        setProperty("sslProtocol", String.valueOf(sslProtocol));
    }

    /**
     * The compression settings are passed as text, so values such as a minimum size arrive as
     * strings, not numbers.
     */
    public void setCompressibleMimeType(String compressibleMimeType) {
        setProperty("compressibleMimeType", String.valueOf(compressibleMimeType));
    }

    public void setCompression(String compression) {
        setProperty("compression", String.valueOf(compression));
    }

    public void setCompressionMinSize(String compressionMinSize) {
        setProperty("compressionMinSize", String.valueOf(compressionMinSize));
    }

    public void setNoCompressionUserAgents(String noCompressionUserAgents) {
        setProperty("noCompressionUserAgents", String.valueOf(noCompressionUserAgents));
    }

    public void setMaxHttpHeaderSize(String maxHttpHeaderSize) {
        setProperty("maxHttpHeaderSize", String.valueOf(maxHttpHeaderSize));
    }

    public void setConnectionUploadTimeout(String connectionUploadTimeout) {
        setProperty("connectionUploadTimeout", String.valueOf(connectionUploadTimeout));
    }

    public void setDisableUploadTimeout(String disableUploadTimeout) {
        setProperty("disableUploadTimeout", String.valueOf(disableUploadTimeout));
    }

    public void setRestrictedUserAgents(String restrictedUserAgents) {
        setProperty("restrictedUserAgents", String.valueOf(restrictedUserAgents));
    }

    public void setUseKeepAliveResponseHeader(String useKeepAliveResponseHeader) {
        setProperty("useKeepAliveResponseHeader", String.valueOf(useKeepAliveResponseHeader));
    }

    /**
     * Int parameters from here on are stored as decimal text, so an accept count of 100 becomes
     * "100".
     */
    public void setAcceptCount(int acceptCount) {
        setProperty("acceptCount", String.valueOf(acceptCount));
    }

    public void setAcceptorThreadCount(int acceptorThreadCount) {
        setProperty("acceptorThreadCount", String.valueOf(acceptorThreadCount));
    }

    public void setAcceptorThreadPriority(int acceptorThreadPriority) {
        setProperty("acceptorThreadPriority", String.valueOf(acceptorThreadPriority));
    }

    public void setAddress(String address) {
        setProperty("address", String.valueOf(address));
    }

    /**
     * Boolean arguments are stored as the text "true" or "false".
     */
    public void setBindOnInit(boolean bindOnInit) {
        setProperty("bindOnInit", String.valueOf(bindOnInit));
    }

    public void setConnectionLinger(int connectionLinger) {
        setProperty("connectionLinger", String.valueOf(connectionLinger));
    }

    public void setConnectionTimeout(int connectionTimeout) {
        setProperty("connectionTimeout", String.valueOf(connectionTimeout));
    }

    public void setExecutor(String executor) {
        setProperty("executor", String.valueOf(executor));
    }

    /**
     * A long timeout is stored as its decimal text without an "L" suffix, so 5000L becomes "5000".
     */
    public void setExecutorTerminationTimeoutMillis(long executorTerminationTimeoutMillis) {
        setProperty("executorTerminationTimeoutMillis", String.valueOf(executorTerminationTimeoutMillis));
    }

    public void setMaxConnections(int maxConnections) {
        setProperty("maxConnections", String.valueOf(maxConnections));
    }

    /**
     * Writes the same "maxThreads" key as the String overload, here from an int value.
     */
    public void setMaxThreads(int maxThreads) {
        setProperty("maxThreads", String.valueOf(maxThreads));
    }

    public void setMinSpareThreads(int minSpareThreads) {
        setProperty("minSpareThreads", String.valueOf(minSpareThreads));
    }

    public void setProcessorCache(int processorCache) {
        setProperty("processorCache", String.valueOf(processorCache));
    }

    public void setSocketBuffer(int socketBuffer) {
        setProperty("socketBuffer", String.valueOf(socketBuffer));
    }

    /**
     * Stored under "SSLEnabled", not under a name derived from the method.
     */
    public void setSecurityEnabled(boolean securityEnabled) {
        setProperty("SSLEnabled", String.valueOf(securityEnabled));
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        setProperty("tcpNoDelay", String.valueOf(tcpNoDelay));
    }

    public void setThreadPriority(int threadPriority) {
        setProperty("threadPriority", String.valueOf(threadPriority));
    }

    public void setUpgradeAsyncWriteBufferSize(int upgradeAsyncWriteBufferSize) {
        setProperty("upgradeAsyncWriteBufferSize", String.valueOf(upgradeAsyncWriteBufferSize));
    }

    /**
     * This setter and the next write keys with a "socket." prefix that the method names do not
     * show.
     */
    public void setAppReadBufSize(int appReadBufSize) {
        setProperty("socket.appReadBufSize", String.valueOf(appReadBufSize));
    }

    public void setAppWriteBufSize(int appWriteBufSize) {
        setProperty("socket.appWriteBufSize", String.valueOf(appWriteBufSize));
    }

    /**
     * The secret is stored under the plain key "secret".
     */
    public void setJkSecret(String jkSecret) {
        setProperty("secret", String.valueOf(jkSecret));
    }

    public void setSecretRequired(boolean secretRequired) {
        setProperty("secretRequired", String.valueOf(secretRequired));
    }

    /**
     * Stored under "parseHeadersBySelectorThread", a key unrelated to the method name.
     */
    public void setIOIndependent(boolean ioIndependent) {
        setProperty("parseHeadersBySelectorThread", String.valueOf(ioIndependent));
    }
    
}
