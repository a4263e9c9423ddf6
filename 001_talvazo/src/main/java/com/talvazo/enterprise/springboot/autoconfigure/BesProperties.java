/*
 * Gathers every server.* key the web server reads into one tree of plain beans that Spring Boot
 * fills at startup, ignoring server.* keys it does not know. The top level keeps the keys shared
 * with Boot (port, address, ssl, http2, error, compression, servlet and others) plus a few
 * server-specific switches, and the nested Bes class holds the server.bes.* tuning keys with
 * sub-groups for threads, websocket, MBean registry, access log, remote IP, virtual server,
 * resources and GM-SSL. Members declared final have no setter, so Boot fills them in place through
 * their getters, while members with setters may be replaced whole. The classes only store and
 * return values; none of them acts on what it holds.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import com.talvazo.enterprise.server.autoconfig.BesRequestDispatcher;
import com.talvazo.enterprise.server.autoconfig.BesThreadPool;
import com.talvazo.enterprise.server.autoconfig.BesThreadPoolGroup;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.web.ErrorProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.boot.web.server.Http2;
import org.springframework.boot.web.server.MimeMappings;
import org.springframework.boot.web.server.Shutdown;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.servlet.server.Jsp;
import org.springframework.boot.web.servlet.server.Session;
import org.springframework.util.unit.DataSize;

/**
 * {@link ConfigurationProperties @ConfigurationProperties} of the BES web server: the
 * {@code server.*} keys it shares with Spring Boot and the {@code server.bes.*} tuning keys.
 * Settings left unset keep the values of the {@code server.config} the server is built from.
 */
@ConfigurationProperties(prefix = "server", ignoreUnknownFields = true)
public class BesProperties {

    /**
     * Boxed, so an absent server.port stays null and can be told apart from an explicit 0.
     */
    private Integer port;

    private InetAddress address;

    /**
     * Null until some server.ssl.* key is bound; it has a setter, so Boot creates the Ssl object
     * only then, unlike the final http2 below.
     */
    @NestedConfigurationProperty
    private Ssl ssl;

    /**
     * Final with no setter: server.http2.* keys are bound into this one Http2 object through
     * getHttp2().
     */
    @NestedConfigurationProperty
    private final Http2 http2 = new Http2();

    /**
     * Null when no server header is configured.
     */
    private String serverHeader;

    /**
     * IMMEDIATE unless server.shutdown names another Shutdown value, so graceful shutdown has to
     * be asked for.
     */
    private Shutdown shutdown = Shutdown.IMMEDIATE;

    /**
     * Final; server.error.* keys fill this ErrorProperties instance in place.
     */
    @NestedConfigurationProperty
    private final ErrorProperties error = new ErrorProperties();

    /**
     * 8 KB, that is 8 × 1024 = 8192 bytes; a bare number in the key is read as bytes, so 16384
     * means 16 KB.
     */
    private DataSize maxHttpRequestHeaderSize = DataSize.ofKilobytes(8);

    /**
     * Separate from the request limit above, with the same 8192-byte default.
     */
    private DataSize maxHttpResponseHeaderSize = DataSize.ofKilobytes(8);

    /**
     * Boot converts text such as 20s into a Duration and reads a bare number as milliseconds; null
     * when unset.
     */
    private Duration connectionTimeout;

    /**
     * Boxed: null when the key is absent, which differs from an explicit false;
     * isUseForwardHeaders() and getUseForwardHeaders() both read this field.
     */
    private Boolean useForwardHeaders;

    /**
     * Null when unset, so none of the three strategies is chosen by default.
     */
    private ForwardHeadersStrategy forwardHeadersStrategy;

    /**
     * Final and starts empty; mapping entries are added to it through getMimeMappings().
     */
    private final MimeMappings mimeMappings = new MimeMappings();

    /**
     * Starts as a BesCompression carrying that class's own defaults, so getCompression() is
     * non-null unless setCompression(null) is called.
     */
    private BesCompression compression = new BesCompression();

    /**
     * Final; server.servlet.* keys fill this object in place.
     */
    private final Servlet servlet = new Servlet();

    /** Minutes between two writes of the licence information; unset writes none. */
    private Integer storeLicInterval;

    /**
     * Boxed but preset to true, so it counts as enabled when the key is absent; only
     * setEnableBasedir(null) makes it null.
     */
    private Boolean enableBasedir = true;

    /**
     * Null unless set; Boot converts the path text into a File.
     */
    private File alternativeBasedir;

    /**
     * This and the four fields after it have no preset, so each stays null until its key is bound.
     */
    private Boolean gmsslEnabled;

    /**
     * Kept as free text; nothing here restricts its values.
     */
    private String ioMode;

    /**
     * Read and write buffer sizes are Integer, so null means unset while 0 is kept as a value.
     */
    private Integer appReadBufSize;

    private Integer appWriteBufSize;

    /**
     * Boxed flag, null until set.
     */
    private Boolean tcpNoDelay;

    /**
     * Root of server.bes.*; final, so its keys are bound into this instance through getBes().
     */
    private final Bes bes = new Bes();

    /**
     * Boxed return that may be null; it reads the same field as getUseForwardHeaders().
     */
    public Boolean isUseForwardHeaders() {
        return useForwardHeaders;
    }

    /**
     * Boot binds enum values without regard to case, so server.forward-headers-strategy=native
     * gives NATIVE.
     */
    public enum ForwardHeadersStrategy {
        NATIVE, FRAMEWORK, NONE
    }

    /**
     * Holder for server.servlet.*; the outer class creates the single instance and never swaps it.
     */
    public static class Servlet {

        /**
         * Null when unset; no default context path is assumed here.
         */
        private String contextPath;

        /**
         * "application" unless a display name is configured.
         */
        private String applicationDisplayName = "application";

        /**
         * Primitive and false by default; Bes carries a separate boxed registerDefaultServlet that
         * is null when unset.
         */
        private boolean registerDefaultServlet = false;

        /**
         * Final; server.servlet.session.* keys fill it through getSession().
         */
        @NestedConfigurationProperty
        private final Session session = new Session();

        /**
         * Final; server.servlet.jsp.* keys fill it through getJsp().
         */
        @NestedConfigurationProperty
        private final Jsp jsp = new Jsp();

        /**
         * Starts empty; each server.servlet.context-parameters.NAME=VALUE key becomes one entry,
         * and the getter returns this map itself, not a copy.
         */
        private final Map<String, String> contextParameters = new HashMap<>();

        public String getContextPath() {
            return this.contextPath;
        }

        public void setContextPath(String contextPath) {
            this.contextPath = contextPath;
        }

        public String getApplicationDisplayName() {
            return this.applicationDisplayName;
        }

        public void setApplicationDisplayName(String applicationDisplayName) {
            this.applicationDisplayName = applicationDisplayName;
        }

        public boolean isRegisterDefaultServlet() {
            return this.registerDefaultServlet;
        }

        public void setRegisterDefaultServlet(boolean registerDefaultServlet) {
            this.registerDefaultServlet = registerDefaultServlet;
        }

        public Session getSession() {
            return this.session;
        }

        public Jsp getJsp() {
            return this.jsp;
        }

        public Map<String, String> getContextParameters() {
            return this.contextParameters;
        }
    }

    /**
     * {@code server.bes.*}. Numbers that are zero or negative, durations and flags that are null
     * leave the value of {@code server.config} in place.
     */
    public static class Bes {

        /**
         * Like most flags in Bes this is a boxed Boolean, so null marks an unset key.
         */
        private Boolean loadLocally;

        /**
         * Null unless server.bes.basedir is bound; Boot turns the path text into a File.
         */
        private File basedir;

        /**
         * Null, not an empty list, when no app is configured, so callers of getApps() must handle
         * null.
         */
        private List<BesApplication> apps;

        /**
         * Null when unset; text such as 10s or a bare millisecond count is converted to a
         * Duration.
         */
        private Duration backgroundProcessorDelay;

        /**
         * Null until set, like the other Boolean switches down to registerDefaultServlet.
         */
        private Boolean selfTuning;

        private Boolean virtualThread;

        private Boolean useNaming;

        private Boolean ignoreAnnotations;

        private Boolean scanClassPath;

        private Boolean scanManifest;

        private Boolean scanAllFiles;

        private Boolean scanAllDirectories;

        private Boolean scanBootstrapClassPath;

        private Boolean sharedContainer;

        private Boolean classPathCheck;

        private Boolean registerDefaultServlet;

        /**
         * Final; server.bes.threads.* keys bind into this object through getThreads().
         */
        private final Threads threads = new Threads();

        /**
         * -1 by default; by the Bes rule, -1 or 0 keeps the thread count of server.config, while
         * 400 would replace it.
         */
        private int maxThreads = -1;

        /**
         * Same -1 default and the same rule as maxThreads.
         */
        private int minSpareThreads = -1;

        private int maxQueueSize = -1;

        /**
         * -1 by default; only a positive value takes effect under the Bes rule.
         */
        private int maxIdleTime = -1;

        /**
         * DataSize.ofBytes(-1) is negative, so the header size of server.config stays unless a
         * positive size such as 16KB is bound.
         */
        private DataSize maxHttpHeaderSize = DataSize.ofBytes(-1);

        /**
         * Same negative default as the request header size above.
         */
        private DataSize maxHttpResponseHeaderSize = DataSize.ofBytes(-1);

        /**
         * Zero bytes, which the Bes rule treats like a negative size, so server.config keeps its
         * value.
         */
        private DataSize maxHttpPostSize = DataSize.ofBytes(0);

        /**
         * 2 MB, that is 2 × 1024 × 1024 = 2097152 bytes; being positive, this default is not one
         * of the values the leave-in-place rule covers.
         */
        private DataSize maxSwallowSize = DataSize.ofMegabytes(2);

        /**
         * Zero bytes, so like maxHttpPostSize it leaves the server.config value in place until
         * set.
         */
        private DataSize maxHttpFormPostSize = DataSize.ofBytes(0);

        /**
         * Primitive and true by default, so it always has a value.
         */
        private boolean useKeepAliveResponseHeader = true;

        /**
         * Null until set; Boot converts a name such as UTF-8 into the Charset.
         */
        private Charset uriEncoding;

        /**
         * Null until set; this is server.bes.connection-timeout, separate from the top-level
         * server.connection-timeout.
         */
        private Duration connectionTimeout;

        /**
         * This and every field down to xpoweredBy has no preset and stays null until bound.
         */
        private Integer maxKeepAliveRequests;

        private Duration keepAliveTimeout;

        /**
         * Integer, null until set; 0 is kept as a real value.
         */
        private Integer maxHeaderCount;

        private Integer maxOutputBufferSize;

        private Boolean redirectContextRoot;

        private Boolean useRelativeRedirects;

        private Boolean jspPreCompile;

        private Boolean xpoweredBy;

        /**
         * -1 by default, so the connection limit of server.config stays until a positive value is
         * bound.
         */
        private int maxConnections = -1;

        /**
         * 200 by default; being positive, it is not left to server.config the way the -1 defaults
         * are.
         */
        private int processorCache = 200;

        /**
         * -1 by default; for example 100 replaces the server.config value, while 0 leaves it.
         */
        private int acceptCount = -1;

        /**
         * A long, unlike the int limits around it; -1 by default.
         */
        private long asyncTimeout = -1;

        /**
         * This and the two part limits below start at -1 and follow the same zero-or-negative
         * rule.
         */
        private int maxParameterCount = -1;

        private int maxPartCount = -1;

        private int maxPartHeaderSize = -1;

        /**
         * Empty lists; a comma-separated value such as |,{ is bound one character per element.
         */
        private List<Character> relaxedPathChars = new ArrayList<>();

        private List<Character> relaxedQueryChars = new ArrayList<>();

        /**
         * Primitive and true by default.
         */
        private boolean rejectIllegalHeader = true;

        /**
         * One string as bound; how it is split is left to its reader.
         */
        private String notAllowHttpMethods;

        /**
         * Both encodings are kept as names, not as Charset objects, unlike uriEncoding above.
         */
        private String requestCharacterEncoding;

        private String responseCharacterEncoding;

        /**
         * Primitive and false by default.
         */
        private boolean useBodyEncodingForUri = false;

        /**
         * Boxed and null until set, like disableUploadTimeout, dnsLookupEnabled and useSendfile
         * below.
         */
        private Integer connectionUploadTimeout;

        private Boolean disableUploadTimeout;

        private Boolean dnsLookupEnabled;

        private Boolean useSendfile;

        /**
         * Starts empty rather than null, so it can be read without a null check.
         */
        private List<String> additionalTldSkipPatterns = new ArrayList<>();

        /** Connector properties applied as they are, after every other setting. */
        private HashMap<String, Object> properties = new HashMap<>();

        /**
         * Both pool lists start empty; indexed keys add entries in order.
         */
        private List<BesThreadPoolGroup> threadPoolGroups = new ArrayList<>();

        private List<BesThreadPool> threadPool = new ArrayList<>();

        /** Request-allow rules; unset means no request dispatcher. */
        private BesRequestDispatcher requestDispatcher;

        /**
         * Starts as a BesJdbcResource with that class's presets, so getJdbc() is non-null unless
         * setJdbc(null) is called.
         */
        private BesJdbcResource jdbc = new BesJdbcResource();

        /**
         * Empty until server.bes.jdbcx[n].* keys are bound, one element per index.
         */
        private List<BesJdbcResource> jdbcx = new ArrayList<>();

        /**
         * Null until any server.bes.socket.* key is bound, unlike the final groups below, which
         * always exist.
         */
        private BesSocketProperties socket;

        /**
         * This and the groups below through gmssl are final and created with Bes, so their getters
         * never return null.
         */
        private final WebSocket webSocket = new WebSocket();

        /**
         * Starts with enabled false, since that flag has no initializer.
         */
        private final Mbeanregistry mbeanregistry = new Mbeanregistry();

        /**
         * Starts disabled, as the Accesslog default.
         */
        private final Accesslog accesslog = new Accesslog();

        private final Remoteip remoteip = new Remoteip();

        /**
         * Created empty; the host list and address filters stay null until set.
         */
        private final VirtualServer virtualServer = new VirtualServer();

        private final Resource resource = new Resource();

        /**
         * Starts with the presets of Gmssl, such as protocol GMTLS.
         */
        private final Gmssl gmssl = new Gmssl();

        /**
         * Reads the same field as getRegisterDefaultServlet(); the boxed result is null when
         * unset.
         */
        public Boolean isRegisterDefaultServlet() {
            return registerDefaultServlet;
        }

        /**
         * Reads the same field as getUseRelativeRedirects(); null when unset.
         */
        public Boolean isUseRelativeRedirects() {
            return useRelativeRedirects;
        }

        /** {@code server.bes.threads.*}: a positive value wins over the older keys of {@link Bes}. */
        public static class Threads {

            /**
             * -1 by default; for example max=300 takes precedence over maxThreads of Bes, while
             * max=-1 leaves that older key in effect.
             */
            private int max = -1;

            /**
             * Same -1 default and the same precedence as max, as is maxQueueCapacity below.
             */
            private int minSpare = -1;

            private int maxQueueCapacity = -1;

            /** Thread pool properties applied as they are. */
            private HashMap<String, Object> properties = new HashMap<>();

            public int getMax() {
                return this.max;
            }

            public void setMax(int max) {
                this.max = max;
            }

            public int getMinSpare() {
                return this.minSpare;
            }

            public void setMinSpare(int minSpare) {
                this.minSpare = minSpare;
            }

            public int getMaxQueueCapacity() {
                return this.maxQueueCapacity;
            }

            public void setMaxQueueCapacity(int maxQueueCapacity) {
                this.maxQueueCapacity = maxQueueCapacity;
            }

            /**
             * Returns the map itself; entries added through it are kept in this bean.
             */
            public HashMap<String, Object> getProperties() {
                return this.properties;
            }

            /**
             * Replaces the whole map; passing null makes getProperties() return null.
             */
            public void setProperties(HashMap<String, Object> properties) {
                this.properties = properties;
            }
        }

        /**
         * Two buffer sizes for server.bes.web-socket.*.
         */
        public static class WebSocket {

            /**
             * Both buffer sizes are boxed, so an absent key is null, not 0.
             */
            private Integer maxBinaryMessageBufferSize;

            private Integer maxTextMessageBufferSize;

            public Integer getMaxBinaryMessageBufferSize() {
                return this.maxBinaryMessageBufferSize;
            }

            public void setMaxBinaryMessageBufferSize(Integer maxBinaryMessageBufferSize) {
                this.maxBinaryMessageBufferSize = maxBinaryMessageBufferSize;
            }

            public Integer getMaxTextMessageBufferSize() {
                return this.maxTextMessageBufferSize;
            }

            public void setMaxTextMessageBufferSize(Integer maxTextMessageBufferSize) {
                this.maxTextMessageBufferSize = maxTextMessageBufferSize;
            }
        }

        /**
         * A single flag with no initializer, so it is false by the Java default for boolean
         * fields.
         */
        public static class Mbeanregistry {

            private boolean enabled;

            public boolean isEnabled() {
                return this.enabled;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }
        }

        /**
         * Off unless enabled, with string defaults for pattern, directory, prefix and suffix and
         * numeric defaults for rotation and retention.
         */
        public static class Accesslog {

            private boolean enabled = false;

            /**
             * This and conditionUnless are null until set.
             */
            private String conditionIf;

            private String conditionUnless;

            /**
             * "common" unless set.
             */
            private String pattern = "common";

            private String directory = "logs";

            /**
             * Default prefix access_log, paired with the .log suffix below.
             */
            private String prefix = "access_log";

            private String suffix = ".log";

            /**
             * Encoding and locale are kept as text and are null until set.
             */
            private String encoding;

            private String locale;

            /**
             * Off by default.
             */
            private boolean checkExists = false;

            /**
             * Rotation is on by default while both rotatableByTime and rotatableBySize are off.
             */
            private boolean rotate = true;

            private boolean rotatableByTime = false;

            private boolean rotatableBySize = false;

            /**
             * Off by default.
             */
            private boolean renameOnRotate = false;

            /**
             * 10 history files by default.
             */
            private int maxHistoryFiles = 10;

            /**
             * -1 by default.
             */
            private int maxRetainDays = -1;

            /**
             * Off by default.
             */
            private boolean cleanupByFileTimestamp = false;

            /**
             * 10485760 bytes, that is 10 × 1024 × 1024, so 10 MiB.
             */
            private int rotationSize = 10485760;

            /**
             * Time span and start time are free text, null until set.
             */
            private String rotationTimeSpan;

            private String rotationStartTime;

            /**
             * The pattern includes its leading dot.
             */
            private String fileDateFormat = ".yyyy-MM-dd";

            /**
             * This and requestAttributesEnabled below are both off by default.
             */
            private boolean ipv6Canonical = false;

            private boolean requestAttributesEnabled = false;

            /**
             * True by default.
             */
            private boolean buffered = true;

            /**
             * Starts empty; the getter returns this map itself.
             */
            private HashMap<String, Object> properties = new HashMap<>();

            public boolean isEnabled() {
                return this.enabled;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            public String getConditionIf() {
                return this.conditionIf;
            }

            public void setConditionIf(String conditionIf) {
                this.conditionIf = conditionIf;
            }

            public String getConditionUnless() {
                return this.conditionUnless;
            }

            public void setConditionUnless(String conditionUnless) {
                this.conditionUnless = conditionUnless;
            }

            public String getPattern() {
                return this.pattern;
            }

            public void setPattern(String pattern) {
                this.pattern = pattern;
            }

            public String getDirectory() {
                return this.directory;
            }

            public void setDirectory(String directory) {
                this.directory = directory;
            }

            public String getPrefix() {
                return this.prefix;
            }

            public void setPrefix(String prefix) {
                this.prefix = prefix;
            }

            public String getSuffix() {
                return this.suffix;
            }

            public void setSuffix(String suffix) {
                this.suffix = suffix;
            }

            public String getEncoding() {
                return this.encoding;
            }

            public void setEncoding(String encoding) {
                this.encoding = encoding;
            }

            public String getLocale() {
                return this.locale;
            }

            public void setLocale(String locale) {
                this.locale = locale;
            }

            public boolean isCheckExists() {
                return this.checkExists;
            }

            public void setCheckExists(boolean checkExists) {
                this.checkExists = checkExists;
            }

            public boolean isRotate() {
                return this.rotate;
            }

            public void setRotate(boolean rotate) {
                this.rotate = rotate;
            }

            public boolean isRotatableByTime() {
                return this.rotatableByTime;
            }

            public void setRotatableByTime(boolean rotatableByTime) {
                this.rotatableByTime = rotatableByTime;
            }

            public boolean isRotatableBySize() {
                return this.rotatableBySize;
            }

            public void setRotatableBySize(boolean rotatableBySize) {
                this.rotatableBySize = rotatableBySize;
            }

            public boolean isRenameOnRotate() {
                return this.renameOnRotate;
            }

            public void setRenameOnRotate(boolean renameOnRotate) {
                this.renameOnRotate = renameOnRotate;
            }

            public int getMaxHistoryFiles() {
                return this.maxHistoryFiles;
            }

            public void setMaxHistoryFiles(int maxHistoryFiles) {
                this.maxHistoryFiles = maxHistoryFiles;
            }

            public int getMaxRetainDays() {
                return this.maxRetainDays;
            }

            public void setMaxRetainDays(int maxRetainDays) {
                this.maxRetainDays = maxRetainDays;
            }

            public boolean getCleanupByFileTimestamp() {
                return this.cleanupByFileTimestamp;
            }

            public void setCleanupByFileTimestamp(boolean cleanupByFileTimestamp) {
                this.cleanupByFileTimestamp = cleanupByFileTimestamp;
            }

            public int getRotationSize() {
                return this.rotationSize;
            }

            public void setRotationSize(int rotationSize) {
                this.rotationSize = rotationSize;
            }

            public String getRotationTimeSpan() {
                return this.rotationTimeSpan;
            }

            public void setRotationTimeSpan(String rotationTimeSpan) {
                this.rotationTimeSpan = rotationTimeSpan;
            }

            public String getRotationStartTime() {
                return this.rotationStartTime;
            }

            public void setRotationStartTime(String rotationStartTime) {
                this.rotationStartTime = rotationStartTime;
            }

            public String getFileDateFormat() {
                return this.fileDateFormat;
            }

            public void setFileDateFormat(String fileDateFormat) {
                this.fileDateFormat = fileDateFormat;
            }

            public boolean isIpv6Canonical() {
                return this.ipv6Canonical;
            }

            public void setIpv6Canonical(boolean ipv6Canonical) {
                this.ipv6Canonical = ipv6Canonical;
            }

            public boolean isRequestAttributesEnabled() {
                return this.requestAttributesEnabled;
            }

            public void setRequestAttributesEnabled(boolean requestAttributesEnabled) {
                this.requestAttributesEnabled = requestAttributesEnabled;
            }

            public boolean isBuffered() {
                return this.buffered;
            }

            public void setBuffered(boolean buffered) {
                this.buffered = buffered;
            }

            public HashMap<String, Object> getProperties() {
                return this.properties;
            }

            public void setProperties(HashMap<String, Object> properties) {
                this.properties = properties;
            }
        }

        /**
         * Proxy lists and header names, with X-Forwarded defaults for the host and port headers.
         */
        public static class Remoteip {

            /** Proxies whose forwarded headers are trusted: by default the valve's own private, loopback and link-local ranges. */
            private String internalProxies = new org.apache.catalina.valves.RemoteIpValve().getInternalProxies();

            /**
             * Null until set, unlike internalProxies.
             */
            private String trustedProxies;

            /**
             * Null when unset, so no protocol header is named by default.
             */
            private String protocolHeader;

            /**
             * "https" unless set.
             */
            private String protocolHeaderHttpsValue = "https";

            /**
             * Header default X-Forwarded-Host, next to X-Forwarded-Port below.
             */
            private String hostHeader = "X-Forwarded-Host";

            private String portHeader = "X-Forwarded-Port";

            /**
             * Null when unset.
             */
            private String remoteIpHeader;

            /**
             * Starts empty; the getter hands out this map itself.
             */
            private HashMap<String, Object> properties = new HashMap<>();

            public String getInternalProxies() {
                return this.internalProxies;
            }

            public void setInternalProxies(String internalProxies) {
                this.internalProxies = internalProxies;
            }

            public String getTrustedProxies() {
                return this.trustedProxies;
            }

            public void setTrustedProxies(String trustedProxies) {
                this.trustedProxies = trustedProxies;
            }

            public String getProtocolHeader() {
                return this.protocolHeader;
            }

            public void setProtocolHeader(String protocolHeader) {
                this.protocolHeader = protocolHeader;
            }

            public String getProtocolHeaderHttpsValue() {
                return this.protocolHeaderHttpsValue;
            }

            public void setProtocolHeaderHttpsValue(String protocolHeaderHttpsValue) {
                this.protocolHeaderHttpsValue = protocolHeaderHttpsValue;
            }

            public String getHostHeader() {
                return this.hostHeader;
            }

            public void setHostHeader(String hostHeader) {
                this.hostHeader = hostHeader;
            }

            public String getPortHeader() {
                return this.portHeader;
            }

            public void setPortHeader(String portHeader) {
                this.portHeader = portHeader;
            }

            public String getRemoteIpHeader() {
                return this.remoteIpHeader;
            }

            public void setRemoteIpHeader(String remoteIpHeader) {
                this.remoteIpHeader = remoteIpHeader;
            }

            public HashMap<String, Object> getProperties() {
                return this.properties;
            }

            public void setProperties(HashMap<String, Object> properties) {
                this.properties = properties;
            }
        }

        /**
         * Extra host names, stuck-thread timings, address filters, single sign-on and cookie
         * domain of the virtual server.
         */
        public static class VirtualServer {

            /** Comma-separated host names the virtual server also answers to. */
            private String hosts;

            /**
             * 0 by default.
             */
            private int stuckThreadMaxTime = 0;

            /**
             * 60 by default.
             */
            private int stuckThreadTimerInterval = 60;

            /**
             * Allow and deny filters are text, both null until set.
             */
            private String allowRemoteAddress;

            private String denyRemoteAddress;

            /**
             * Primitive, false by default.
             */
            private boolean singleSignOn = false;

            /**
             * Null until set.
             */
            private String cookieDomain;

            /**
             * Starts empty, like the properties maps of the other groups.
             */
            private HashMap<String, Object> properties = new HashMap<>();

            public String getHosts() {
                return this.hosts;
            }

            public void setHosts(String hosts) {
                this.hosts = hosts;
            }

            public int getStuckThreadMaxTime() {
                return this.stuckThreadMaxTime;
            }

            public void setStuckThreadMaxTime(int stuckThreadMaxTime) {
                this.stuckThreadMaxTime = stuckThreadMaxTime;
            }

            public int getStuckThreadTimerInterval() {
                return this.stuckThreadTimerInterval;
            }

            public void setStuckThreadTimerInterval(int stuckThreadTimerInterval) {
                this.stuckThreadTimerInterval = stuckThreadTimerInterval;
            }

            public String getAllowRemoteAddress() {
                return this.allowRemoteAddress;
            }

            public void setAllowRemoteAddress(String allowRemoteAddress) {
                this.allowRemoteAddress = allowRemoteAddress;
            }

            public String getDenyRemoteAddress() {
                return this.denyRemoteAddress;
            }

            public void setDenyRemoteAddress(String denyRemoteAddress) {
                this.denyRemoteAddress = denyRemoteAddress;
            }

            public boolean isSingleSignOn() {
                return this.singleSignOn;
            }

            public void setSingleSignOn(boolean singleSignOn) {
                this.singleSignOn = singleSignOn;
            }

            public String getCookieDomain() {
                return this.cookieDomain;
            }

            public void setCookieDomain(String cookieDomain) {
                this.cookieDomain = cookieDomain;
            }

            public HashMap<String, Object> getProperties() {
                return this.properties;
            }

            public void setProperties(HashMap<String, Object> properties) {
                this.properties = properties;
            }
        }

        /**
         * Linking, caching and file-lock switches with a few presets.
         */
        public static class Resource {

            /**
             * Boxed yet preset to false, so it reads false until set; only setAllowLinking(null)
             * makes it null.
             */
            private Boolean allowLinking = false;

            /**
             * Kept as text, not a DataSize, so a value such as 512kb is stored unparsed.
             */
            private String cacheObjectMaxSize;

            /**
             * Null until set; Boot converts text such as 5s into the Duration.
             */
            private Duration cacheTtl;

            /**
             * Null until set, while cachingAllowed below is preset to true; the two are separate
             * fields and neither updates the other.
             */
            private Boolean allowCaching;

            private Boolean cachingAllowed = true;

            /**
             * Boxed and preset to false.
             */
            private Boolean trackLockedFiles = false;

            /**
             * Starts empty; the getter returns this map itself.
             */
            private HashMap<String, Object> properties = new HashMap<>();

            /**
             * Reads the same field as getAllowCaching(); null when unset.
             */
            public Boolean isAllowCaching() {
                return allowCaching;
            }

            public Boolean getAllowLinking() {
                return this.allowLinking;
            }

            public void setAllowLinking(Boolean allowLinking) {
                this.allowLinking = allowLinking;
            }

            public String getCacheObjectMaxSize() {
                return this.cacheObjectMaxSize;
            }

            public void setCacheObjectMaxSize(String cacheObjectMaxSize) {
                this.cacheObjectMaxSize = cacheObjectMaxSize;
            }

            public Duration getCacheTtl() {
                return this.cacheTtl;
            }

            public void setCacheTtl(Duration cacheTtl) {
                this.cacheTtl = cacheTtl;
            }

            public Boolean getAllowCaching() {
                return this.allowCaching;
            }

            public void setAllowCaching(Boolean allowCaching) {
                this.allowCaching = allowCaching;
            }

            public Boolean getCachingAllowed() {
                return this.cachingAllowed;
            }

            public void setCachingAllowed(Boolean cachingAllowed) {
                this.cachingAllowed = cachingAllowed;
            }

            public Boolean getTrackLockedFiles() {
                return this.trackLockedFiles;
            }

            public void setTrackLockedFiles(Boolean trackLockedFiles) {
                this.trackLockedFiles = trackLockedFiles;
            }

            public HashMap<String, Object> getProperties() {
                return this.properties;
            }

            public void setProperties(HashMap<String, Object> properties) {
                this.properties = properties;
            }
        }

        /**
         * Defaults as for a gmssl element of server.config: the GM-SSL implementation, protocol GMTLS
         * and the GM-TLS suites.
         */
        public static class Gmssl {

            /**
             * "CER" unless set.
             */
            private String certType = "CER";

            /**
             * A class name kept as text; nothing here loads the class.
             */
            private String sslImplementationName = "com.talvazo.enterprise.gmssl.adapter.GMSSLImplementation";

            /**
             * Four suites in one colon-separated string; setting the key replaces all four.
             */
            private String ciphers = "ECC_SM4_CBC_SM3:ECDHE_SM4_CBC_SM3:ECC_SM4_GCM_SM3:ECDHE_SM4_GCM_SM3";

            /**
             * Null until set.
             */
            private String clientAuth;

            /**
             * "GMTLS" unless set; sslEnabledProtocols below stays null until set.
             */
            private String sslProtocol = "GMTLS";

            private String sslEnabledProtocols;

            /**
             * Boxed yet preset to true, while tls12Enabled below has no preset and is null.
             */
            private Boolean gmtlsEnabled = true;

            private Boolean tls12Enabled;

            /**
             * This and the truststore fields below are free text, null until set.
             */
            private String keystoreProvider;

            private String truststoreFile;

            private String truststoreType;

            /**
             * Held as given, with no change on the way in or out.
             */
            private String truststorePass;

            private String truststoreProvider;

            /**
             * Starts as an empty Certificate and has a setter, so getCertificate() is non-null
             * unless null is set.
             */
            private Certificate certificate = new Certificate();

            /**
             * Starts empty; extra GM-SSL properties go here.
             */
            private HashMap<String, Object> properties = new HashMap<>();

            public String getCertType() {
                return this.certType;
            }

            public void setCertType(String certType) {
                this.certType = certType;
            }

            public String getSslImplementationName() {
                return this.sslImplementationName;
            }

            public void setSslImplementationName(String sslImplementationName) {
                this.sslImplementationName = sslImplementationName;
            }

            public String getCiphers() {
                return this.ciphers;
            }

            public void setCiphers(String ciphers) {
                this.ciphers = ciphers;
            }

            public String getClientAuth() {
                return this.clientAuth;
            }

            public void setClientAuth(String clientAuth) {
                this.clientAuth = clientAuth;
            }

            public String getSslProtocol() {
                return this.sslProtocol;
            }

            public void setSslProtocol(String sslProtocol) {
                this.sslProtocol = sslProtocol;
            }

            public String getSslEnabledProtocols() {
                return this.sslEnabledProtocols;
            }

            public void setSslEnabledProtocols(String sslEnabledProtocols) {
                this.sslEnabledProtocols = sslEnabledProtocols;
            }

            public Boolean getGmtlsEnabled() {
                return this.gmtlsEnabled;
            }

            public void setGmtlsEnabled(Boolean gmtlsEnabled) {
                this.gmtlsEnabled = gmtlsEnabled;
            }

            public Boolean getTls12Enabled() {
                return this.tls12Enabled;
            }

            public void setTls12Enabled(Boolean tls12Enabled) {
                this.tls12Enabled = tls12Enabled;
            }

            public String getKeystoreProvider() {
                return this.keystoreProvider;
            }

            public void setKeystoreProvider(String keystoreProvider) {
                this.keystoreProvider = keystoreProvider;
            }

            public String getTruststoreFile() {
                return this.truststoreFile;
            }

            public void setTruststoreFile(String truststoreFile) {
                this.truststoreFile = truststoreFile;
            }

            public String getTruststoreType() {
                return this.truststoreType;
            }

            public void setTruststoreType(String truststoreType) {
                this.truststoreType = truststoreType;
            }

            public String getTruststorePass() {
                return this.truststorePass;
            }

            public void setTruststorePass(String truststorePass) {
                this.truststorePass = truststorePass;
            }

            public String getTruststoreProvider() {
                return this.truststoreProvider;
            }

            public void setTruststoreProvider(String truststoreProvider) {
                this.truststoreProvider = truststoreProvider;
            }

            public Certificate getCertificate() {
                return this.certificate;
            }

            public void setCertificate(Certificate certificate) {
                this.certificate = certificate;
            }

            public HashMap<String, Object> getProperties() {
                return this.properties;
            }

            public void setProperties(HashMap<String, Object> properties) {
                this.properties = properties;
            }
        }

        /** Key material; several certificates are given comma-separated, one part per certificate. */
        public static class Certificate {

            /**
             * Every key-material field here is plain text with no preset.
             */
            private String keystoreFile;

            /**
             * Held exactly as given; nothing here changes it.
             */
            private String keystorePass;

            private String keystoreType;

            private String certificateFile;

            private String certificateKeyFile;

            private String certificateChainFile;

            private String keyAlias;

            /**
             * Held exactly as given, like keystorePass.
             */
            private String keyPass;

            public String getKeystoreFile() {
                return this.keystoreFile;
            }

            public void setKeystoreFile(String keystoreFile) {
                this.keystoreFile = keystoreFile;
            }

            public String getKeystorePass() {
                return this.keystorePass;
            }

            public void setKeystorePass(String keystorePass) {
                this.keystorePass = keystorePass;
            }

            public String getKeystoreType() {
                return this.keystoreType;
            }

            public void setKeystoreType(String keystoreType) {
                this.keystoreType = keystoreType;
            }

            public String getCertificateFile() {
                return this.certificateFile;
            }

            public void setCertificateFile(String certificateFile) {
                this.certificateFile = certificateFile;
            }

            public String getCertificateKeyFile() {
                return this.certificateKeyFile;
            }

            public void setCertificateKeyFile(String certificateKeyFile) {
                this.certificateKeyFile = certificateKeyFile;
            }

            public String getCertificateChainFile() {
                return this.certificateChainFile;
            }

            public void setCertificateChainFile(String certificateChainFile) {
                this.certificateChainFile = certificateChainFile;
            }

            public String getKeyAlias() {
                return this.keyAlias;
            }

            public void setKeyAlias(String keyAlias) {
                this.keyAlias = keyAlias;
            }

            public String getKeyPass() {
                return this.keyPass;
            }

            public void setKeyPass(String keyPass) {
                this.keyPass = keyPass;
            }
        }

        /**
         * Returns null when the key was not bound.
         */
        public Boolean getLoadLocally() {
            return this.loadLocally;
        }

        public void setLoadLocally(Boolean loadLocally) {
            this.loadLocally = loadLocally;
        }

        /**
         * Null unless server.bes.basedir was bound.
         */
        public File getBasedir() {
            return this.basedir;
        }

        public void setBasedir(File basedir) {
            this.basedir = basedir;
        }

        /**
         * May return null when no apps were configured.
         */
        public List<BesApplication> getApps() {
            return this.apps;
        }

        public void setApps(List<BesApplication> apps) {
            this.apps = apps;
        }

        /**
         * Null unless a delay was bound.
         */
        public Duration getBackgroundProcessorDelay() {
            return this.backgroundProcessorDelay;
        }

        public void setBackgroundProcessorDelay(Duration backgroundProcessorDelay) {
            this.backgroundProcessorDelay = backgroundProcessorDelay;
        }

        public Boolean getSelfTuning() {
            return this.selfTuning;
        }

        public void setSelfTuning(Boolean selfTuning) {
            this.selfTuning = selfTuning;
        }

        public Boolean getVirtualThread() {
            return this.virtualThread;
        }

        public void setVirtualThread(Boolean virtualThread) {
            this.virtualThread = virtualThread;
        }

        public Boolean getUseNaming() {
            return this.useNaming;
        }

        public void setUseNaming(Boolean useNaming) {
            this.useNaming = useNaming;
        }

        public Boolean getIgnoreAnnotations() {
            return this.ignoreAnnotations;
        }

        public void setIgnoreAnnotations(Boolean ignoreAnnotations) {
            this.ignoreAnnotations = ignoreAnnotations;
        }

        public Boolean getScanClassPath() {
            return this.scanClassPath;
        }

        public void setScanClassPath(Boolean scanClassPath) {
            this.scanClassPath = scanClassPath;
        }

        public Boolean getScanManifest() {
            return this.scanManifest;
        }

        public void setScanManifest(Boolean scanManifest) {
            this.scanManifest = scanManifest;
        }

        public Boolean getScanAllFiles() {
            return this.scanAllFiles;
        }

        public void setScanAllFiles(Boolean scanAllFiles) {
            this.scanAllFiles = scanAllFiles;
        }

        public Boolean getScanAllDirectories() {
            return this.scanAllDirectories;
        }

        public void setScanAllDirectories(Boolean scanAllDirectories) {
            this.scanAllDirectories = scanAllDirectories;
        }

        public Boolean getScanBootstrapClassPath() {
            return this.scanBootstrapClassPath;
        }

        public void setScanBootstrapClassPath(Boolean scanBootstrapClassPath) {
            this.scanBootstrapClassPath = scanBootstrapClassPath;
        }

        public Boolean getSharedContainer() {
            return this.sharedContainer;
        }

        public void setSharedContainer(Boolean sharedContainer) {
            this.sharedContainer = sharedContainer;
        }

        public Boolean getClassPathCheck() {
            return this.classPathCheck;
        }

        public void setClassPathCheck(Boolean classPathCheck) {
            this.classPathCheck = classPathCheck;
        }

        public Boolean getRegisterDefaultServlet() {
            return this.registerDefaultServlet;
        }

        public void setRegisterDefaultServlet(Boolean registerDefaultServlet) {
            this.registerDefaultServlet = registerDefaultServlet;
        }

        /**
         * Never null: the Threads instance is created with Bes.
         */
        public Threads getThreads() {
            return this.threads;
        }

        /**
         * Returns -1 unless a value was bound.
         */
        public int getMaxThreads() {
            return this.maxThreads;
        }

        public void setMaxThreads(int maxThreads) {
            this.maxThreads = maxThreads;
        }

        public int getMinSpareThreads() {
            return this.minSpareThreads;
        }

        public void setMinSpareThreads(int minSpareThreads) {
            this.minSpareThreads = minSpareThreads;
        }

        public int getMaxQueueSize() {
            return this.maxQueueSize;
        }

        public void setMaxQueueSize(int maxQueueSize) {
            this.maxQueueSize = maxQueueSize;
        }

        public int getMaxIdleTime() {
            return this.maxIdleTime;
        }

        public void setMaxIdleTime(int maxIdleTime) {
            this.maxIdleTime = maxIdleTime;
        }

        /**
         * Returns -1 bytes by default.
         */
        public DataSize getMaxHttpHeaderSize() {
            return this.maxHttpHeaderSize;
        }

        public void setMaxHttpHeaderSize(DataSize maxHttpHeaderSize) {
            this.maxHttpHeaderSize = maxHttpHeaderSize;
        }

        /**
         * Returns -1 bytes by default.
         */
        public DataSize getMaxHttpResponseHeaderSize() {
            return this.maxHttpResponseHeaderSize;
        }

        public void setMaxHttpResponseHeaderSize(DataSize maxHttpResponseHeaderSize) {
            this.maxHttpResponseHeaderSize = maxHttpResponseHeaderSize;
        }

        /**
         * Returns 0 bytes by default.
         */
        public DataSize getMaxHttpPostSize() {
            return this.maxHttpPostSize;
        }

        public void setMaxHttpPostSize(DataSize maxHttpPostSize) {
            this.maxHttpPostSize = maxHttpPostSize;
        }

        /**
         * Returns 2 MB by default.
         */
        public DataSize getMaxSwallowSize() {
            return this.maxSwallowSize;
        }

        public void setMaxSwallowSize(DataSize maxSwallowSize) {
            this.maxSwallowSize = maxSwallowSize;
        }

        public DataSize getMaxHttpFormPostSize() {
            return this.maxHttpFormPostSize;
        }

        public void setMaxHttpFormPostSize(DataSize maxHttpFormPostSize) {
            this.maxHttpFormPostSize = maxHttpFormPostSize;
        }

        public boolean getUseKeepAliveResponseHeader() {
            return this.useKeepAliveResponseHeader;
        }

        public void setUseKeepAliveResponseHeader(boolean useKeepAliveResponseHeader) {
            this.useKeepAliveResponseHeader = useKeepAliveResponseHeader;
        }

        /**
         * Null unless a charset was bound.
         */
        public Charset getUriEncoding() {
            return this.uriEncoding;
        }

        public void setUriEncoding(Charset uriEncoding) {
            this.uriEncoding = uriEncoding;
        }

        /**
         * Null unless bound; separate from getConnectionTimeout() of the outer class.
         */
        public Duration getConnectionTimeout() {
            return this.connectionTimeout;
        }

        public void setConnectionTimeout(Duration connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
        }

        public Integer getMaxKeepAliveRequests() {
            return this.maxKeepAliveRequests;
        }

        public void setMaxKeepAliveRequests(Integer maxKeepAliveRequests) {
            this.maxKeepAliveRequests = maxKeepAliveRequests;
        }

        public Duration getKeepAliveTimeout() {
            return this.keepAliveTimeout;
        }

        public void setKeepAliveTimeout(Duration keepAliveTimeout) {
            this.keepAliveTimeout = keepAliveTimeout;
        }

        public Integer getMaxHeaderCount() {
            return this.maxHeaderCount;
        }

        public void setMaxHeaderCount(Integer maxHeaderCount) {
            this.maxHeaderCount = maxHeaderCount;
        }

        public Integer getMaxOutputBufferSize() {
            return this.maxOutputBufferSize;
        }

        public void setMaxOutputBufferSize(Integer maxOutputBufferSize) {
            this.maxOutputBufferSize = maxOutputBufferSize;
        }

        public Boolean getRedirectContextRoot() {
            return this.redirectContextRoot;
        }

        public void setRedirectContextRoot(Boolean redirectContextRoot) {
            this.redirectContextRoot = redirectContextRoot;
        }

        public Boolean getUseRelativeRedirects() {
            return this.useRelativeRedirects;
        }

        public void setUseRelativeRedirects(Boolean useRelativeRedirects) {
            this.useRelativeRedirects = useRelativeRedirects;
        }

        public Boolean getJspPreCompile() {
            return this.jspPreCompile;
        }

        public void setJspPreCompile(Boolean jspPreCompile) {
            this.jspPreCompile = jspPreCompile;
        }

        public Boolean getXpoweredBy() {
            return this.xpoweredBy;
        }

        public void setXpoweredBy(Boolean xpoweredBy) {
            this.xpoweredBy = xpoweredBy;
        }

        /**
         * Returns -1 unless a value was bound.
         */
        public int getMaxConnections() {
            return this.maxConnections;
        }

        public void setMaxConnections(int maxConnections) {
            this.maxConnections = maxConnections;
        }

        /**
         * Returns 200 unless set.
         */
        public int getProcessorCache() {
            return this.processorCache;
        }

        public void setProcessorCache(int processorCache) {
            this.processorCache = processorCache;
        }

        /**
         * Returns -1 unless a value was bound.
         */
        public int getAcceptCount() {
            return this.acceptCount;
        }

        public void setAcceptCount(int acceptCount) {
            this.acceptCount = acceptCount;
        }

        /**
         * Returns -1 unless set.
         */
        public long getAsyncTimeout() {
            return this.asyncTimeout;
        }

        public void setAsyncTimeout(long asyncTimeout) {
            this.asyncTimeout = asyncTimeout;
        }

        public int getMaxParameterCount() {
            return this.maxParameterCount;
        }

        public void setMaxParameterCount(int maxParameterCount) {
            this.maxParameterCount = maxParameterCount;
        }

        public int getMaxPartCount() {
            return this.maxPartCount;
        }

        public void setMaxPartCount(int maxPartCount) {
            this.maxPartCount = maxPartCount;
        }

        public int getMaxPartHeaderSize() {
            return this.maxPartHeaderSize;
        }

        public void setMaxPartHeaderSize(int maxPartHeaderSize) {
            this.maxPartHeaderSize = maxPartHeaderSize;
        }

        /**
         * Returns the live list, empty by default.
         */
        public List<Character> getRelaxedPathChars() {
            return this.relaxedPathChars;
        }

        public void setRelaxedPathChars(List<Character> relaxedPathChars) {
            this.relaxedPathChars = relaxedPathChars;
        }

        /**
         * Returns the live list, empty by default.
         */
        public List<Character> getRelaxedQueryChars() {
            return this.relaxedQueryChars;
        }

        public void setRelaxedQueryChars(List<Character> relaxedQueryChars) {
            this.relaxedQueryChars = relaxedQueryChars;
        }

        public boolean isRejectIllegalHeader() {
            return this.rejectIllegalHeader;
        }

        public void setRejectIllegalHeader(boolean rejectIllegalHeader) {
            this.rejectIllegalHeader = rejectIllegalHeader;
        }

        public String getNotAllowHttpMethods() {
            return this.notAllowHttpMethods;
        }

        public void setNotAllowHttpMethods(String notAllowHttpMethods) {
            this.notAllowHttpMethods = notAllowHttpMethods;
        }

        public String getRequestCharacterEncoding() {
            return this.requestCharacterEncoding;
        }

        public void setRequestCharacterEncoding(String requestCharacterEncoding) {
            this.requestCharacterEncoding = requestCharacterEncoding;
        }

        public String getResponseCharacterEncoding() {
            return this.responseCharacterEncoding;
        }

        public void setResponseCharacterEncoding(String responseCharacterEncoding) {
            this.responseCharacterEncoding = responseCharacterEncoding;
        }

        public boolean isUseBodyEncodingForUri() {
            return this.useBodyEncodingForUri;
        }

        public void setUseBodyEncodingForUri(boolean useBodyEncodingForUri) {
            this.useBodyEncodingForUri = useBodyEncodingForUri;
        }

        public Integer getConnectionUploadTimeout() {
            return this.connectionUploadTimeout;
        }

        public void setConnectionUploadTimeout(Integer connectionUploadTimeout) {
            this.connectionUploadTimeout = connectionUploadTimeout;
        }

        public Boolean getDisableUploadTimeout() {
            return this.disableUploadTimeout;
        }

        public void setDisableUploadTimeout(Boolean disableUploadTimeout) {
            this.disableUploadTimeout = disableUploadTimeout;
        }

        public Boolean getDnsLookupEnabled() {
            return this.dnsLookupEnabled;
        }

        public void setDnsLookupEnabled(Boolean dnsLookupEnabled) {
            this.dnsLookupEnabled = dnsLookupEnabled;
        }

        public Boolean getUseSendfile() {
            return this.useSendfile;
        }

        public void setUseSendfile(Boolean useSendfile) {
            this.useSendfile = useSendfile;
        }

        /**
         * Returns the live list, empty by default.
         */
        public List<String> getAdditionalTldSkipPatterns() {
            return this.additionalTldSkipPatterns;
        }

        public void setAdditionalTldSkipPatterns(List<String> additionalTldSkipPatterns) {
            this.additionalTldSkipPatterns = additionalTldSkipPatterns;
        }

        /**
         * Returns the map itself; entries put into it are kept.
         */
        public HashMap<String, Object> getProperties() {
            return this.properties;
        }

        /**
         * Replaces the whole map; null makes getProperties() return null.
         */
        public void setProperties(HashMap<String, Object> properties) {
            this.properties = properties;
        }

        /**
         * Returns the live list, empty by default.
         */
        public List<BesThreadPoolGroup> getThreadPoolGroups() {
            return this.threadPoolGroups;
        }

        public void setThreadPoolGroups(List<BesThreadPoolGroup> threadPoolGroups) {
            this.threadPoolGroups = threadPoolGroups;
        }

        /**
         * Returns the live list, empty by default.
         */
        public List<BesThreadPool> getThreadPool() {
            return this.threadPool;
        }

        public void setThreadPool(List<BesThreadPool> threadPool) {
            this.threadPool = threadPool;
        }

        /**
         * Null unless some server.bes.request-dispatcher.* key was bound.
         */
        public BesRequestDispatcher getRequestDispatcher() {
            return this.requestDispatcher;
        }

        public void setRequestDispatcher(BesRequestDispatcher requestDispatcher) {
            this.requestDispatcher = requestDispatcher;
        }

        /**
         * Non-null unless setJdbc(null) was called.
         */
        public BesJdbcResource getJdbc() {
            return this.jdbc;
        }

        public void setJdbc(BesJdbcResource jdbc) {
            this.jdbc = jdbc;
        }

        /**
         * Returns the live list, empty when no jdbcx entry is bound.
         */
        public List<BesJdbcResource> getJdbcx() {
            return this.jdbcx;
        }

        public void setJdbcx(List<BesJdbcResource> jdbcx) {
            this.jdbcx = jdbcx;
        }

        /**
         * Null unless some server.bes.socket.* key was bound.
         */
        public BesSocketProperties getSocket() {
            return this.socket;
        }

        public void setSocket(BesSocketProperties socket) {
            this.socket = socket;
        }

        /**
         * Never null; created with Bes, like the other group getters below.
         */
        public WebSocket getWebSocket() {
            return this.webSocket;
        }

        public Mbeanregistry getMbeanregistry() {
            return this.mbeanregistry;
        }

        public Accesslog getAccesslog() {
            return this.accesslog;
        }

        public Remoteip getRemoteip() {
            return this.remoteip;
        }

        public VirtualServer getVirtualServer() {
            return this.virtualServer;
        }

        public Resource getResource() {
            return this.resource;
        }

        public Gmssl getGmssl() {
            return this.gmssl;
        }
    }

    /**
     * Null when server.port is unset.
     */
    public Integer getPort() {
        return this.port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public InetAddress getAddress() {
        return this.address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    /**
     * Null when no server.ssl.* key was bound.
     */
    public Ssl getSsl() {
        return this.ssl;
    }

    public void setSsl(Ssl ssl) {
        this.ssl = ssl;
    }

    /**
     * Never null; the instance is created with this bean.
     */
    public Http2 getHttp2() {
        return this.http2;
    }

    public String getServerHeader() {
        return this.serverHeader;
    }

    public void setServerHeader(String serverHeader) {
        this.serverHeader = serverHeader;
    }

    public Shutdown getShutdown() {
        return this.shutdown;
    }

    public void setShutdown(Shutdown shutdown) {
        this.shutdown = shutdown;
    }

    public ErrorProperties getError() {
        return this.error;
    }

    /**
     * 8192 bytes unless set.
     */
    public DataSize getMaxHttpRequestHeaderSize() {
        return this.maxHttpRequestHeaderSize;
    }

    public void setMaxHttpRequestHeaderSize(DataSize maxHttpRequestHeaderSize) {
        this.maxHttpRequestHeaderSize = maxHttpRequestHeaderSize;
    }

    /**
     * 8192 bytes unless set.
     */
    public DataSize getMaxHttpResponseHeaderSize() {
        return this.maxHttpResponseHeaderSize;
    }

    public void setMaxHttpResponseHeaderSize(DataSize maxHttpResponseHeaderSize) {
        this.maxHttpResponseHeaderSize = maxHttpResponseHeaderSize;
    }

    /**
     * Null unless server.connection-timeout was bound.
     */
    public Duration getConnectionTimeout() {
        return this.connectionTimeout;
    }

    public void setConnectionTimeout(Duration connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Same field as isUseForwardHeaders(); null when unset.
     */
    public Boolean getUseForwardHeaders() {
        return this.useForwardHeaders;
    }

    public void setUseForwardHeaders(Boolean useForwardHeaders) {
        this.useForwardHeaders = useForwardHeaders;
    }

    /**
     * Null unless a strategy was bound.
     */
    public ForwardHeadersStrategy getForwardHeadersStrategy() {
        return this.forwardHeadersStrategy;
    }

    public void setForwardHeadersStrategy(ForwardHeadersStrategy forwardHeadersStrategy) {
        this.forwardHeadersStrategy = forwardHeadersStrategy;
    }

    /**
     * Never null; starts empty.
     */
    public MimeMappings getMimeMappings() {
        return this.mimeMappings;
    }

    /**
     * Non-null unless setCompression(null) was called.
     */
    public BesCompression getCompression() {
        return this.compression;
    }

    public void setCompression(BesCompression compression) {
        this.compression = compression;
    }

    /**
     * Never null; created with this bean.
     */
    public Servlet getServlet() {
        return this.servlet;
    }

    /**
     * Null unless the interval was bound.
     */
    public Integer getStoreLicInterval() {
        return this.storeLicInterval;
    }

    public void setStoreLicInterval(Integer storeLicInterval) {
        this.storeLicInterval = storeLicInterval;
    }

    /**
     * True by default; null only after setEnableBasedir(null).
     */
    public Boolean getEnableBasedir() {
        return this.enableBasedir;
    }

    public void setEnableBasedir(Boolean enableBasedir) {
        this.enableBasedir = enableBasedir;
    }

    public File getAlternativeBasedir() {
        return this.alternativeBasedir;
    }

    public void setAlternativeBasedir(File alternativeBasedir) {
        this.alternativeBasedir = alternativeBasedir;
    }

    /**
     * Null until set.
     */
    public Boolean getGmsslEnabled() {
        return this.gmsslEnabled;
    }

    public void setGmsslEnabled(Boolean gmsslEnabled) {
        this.gmsslEnabled = gmsslEnabled;
    }

    public String getIoMode() {
        return this.ioMode;
    }

    public void setIoMode(String ioMode) {
        this.ioMode = ioMode;
    }

    public Integer getAppReadBufSize() {
        return this.appReadBufSize;
    }

    public void setAppReadBufSize(Integer appReadBufSize) {
        this.appReadBufSize = appReadBufSize;
    }

    public Integer getAppWriteBufSize() {
        return this.appWriteBufSize;
    }

    public void setAppWriteBufSize(Integer appWriteBufSize) {
        this.appWriteBufSize = appWriteBufSize;
    }

    public Boolean getTcpNoDelay() {
        return this.tcpNoDelay;
    }

    public void setTcpNoDelay(Boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    /**
     * Never null; the Bes instance is created with this bean and filled in place.
     */
    public Bes getBes() {
        return this.bes;
    }
}
