/*
 * Builds and wires an embedded servlet container from a parsed server configuration tree: a server
 * with lifecycle listeners, one engine, one connector per enabled http-listener, the configured
 * realms and one virtual host per virtual-server element. init drives all of it in a fixed order,
 * and later steps depend on earlier ones. Connectors are created before configEngine because the
 * static nlEngine they set decides whether a native lifecycle listener is kept. The first secure
 * listener's port becomes the redirect port for the other connectors. Each connector's protocol,
 * thread pool, keep-alive, HTTP, HTTP/2 and TLS settings come from attributes and property
 * children, many of them resolved through the shared system-property translator.
 */
package com.talvazo.enterprise.web;

import com.talvazo.enterprise.appserver.common.util.FileUtils;
import com.talvazo.enterprise.appserver.common.util.StringUtils;
import com.talvazo.enterprise.appserver.common.util.SystemPropertyConstants;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.miniparser.SystemPropertyValueTranslator;
import com.talvazo.enterprise.config.provider.ConfigProviderGlobals;
import com.talvazo.enterprise.context.ServerContext;
import org.apache.coyote.UpgradeProtocol;
import org.apache.coyote.http11.AbstractHttp11JsseProtocol;
import com.talvazo.enterprise.web.util.BeanInspectUtils;
import org.apache.tomcat.util.compat.JreCompat;
import org.apache.tomcat.util.net.NioChannel;
import com.talvazo.enterprise.web.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.net.jsse.JSSEImplementation;
import org.apache.tomcat.util.net.openssl.OpenSSLImplementation;
import org.apache.catalina.CredentialHandler;
import org.apache.catalina.Engine;
import org.apache.catalina.Executor;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Realm;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Connector;
import com.talvazo.enterprise.webtier.core.DefaultEngine;
import com.talvazo.enterprise.webtier.core.NativeLifecycleListener;
import com.talvazo.enterprise.webtier.core.SelfTuningWorkThreadExecutor;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.core.StandardVirtualThreadExecutor;
import com.talvazo.enterprise.webtier.core.WorkThreadExecutor;
import org.apache.catalina.realm.DataSourceRealm;
import org.apache.catalina.realm.JNDIRealm;
import org.apache.catalina.realm.LockOutRealm;
import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.startup.EngineConfig;
import com.talvazo.enterprise.webtier.startup.HostConfig;
import com.talvazo.enterprise.webtier.valves.AccessLogValve;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * The constructor is protected, so callers obtain a ready instance from createInstance or through
 * a subclass. Connectors, executors, realms and the engine are all registered on the inherited
 * _embedded service object. connectorMap keys every created connector by its listener name.
 */
public class CloudWebContainer extends BESWebContainer {

    /**
     * Kept alongside the copy handed to the superclass. It supplies the config tree that thread
     * pools are looked up in, the common class loader used for realms, and the shared class loader
     * given to the engine and hosts.
     */
    protected ServerContext context;

    /**
     * -1 means no secure listener has been seen yet. The first listener with security-enabled true
     * stores its port here. After all listeners exist, setDefaultRedirectPort copies it into every
     * connector whose redirect port still reads -1.
     */
    protected int defaultRedirectPort = -1;

    private static final String INSTANCE_ROOT_PROPERTY = "com.talvazo.instanceRoot";

    private static final String DEFAULT_HTTP_EXECUTOR_NAME_PREFIX = "httpWorkerThread-";

    private static final String DEFAULT_HTTPS_EXECUTOR_NAME_PREFIX = "httpSSLWorkerThread-";

    /**
     * Resolves system-property references in values such as ports, addresses and file paths; one
     * instance is shared by all containers. Attributes not passed through it, such as most numeric
     * ones in configureConnector, are parsed exactly as written.
     */
    protected static SystemPropertyValueTranslator translator = SystemPropertyValueTranslator.getInstance();

    /**
     * Static, so its value is shared by every instance and survives between init calls.
     * createConnectors moves it from NONE to ON or KAE, and no code here sets it back.
     * configEngine then reads it, which is why init must create connectors before configuring the
     * engine.
     */
    private static NativeListenerEngine nlEngine = NativeListenerEngine.NONE;

    /**
     * init passes this to createConnectors. While it is null, each listener's executor is
     * registered with the service in configureThreadPool. When it is non-null, registration waits
     * until the consumer has run on the connector, and the executor the protocol handler then
     * holds is the one registered.
     */
    protected static Consumer<Connector> DEFAULT_CONNECTOR_CUSTOMIZER_CONSUMER = null;

    protected CloudWebContainer(String id, ServerContext context) {
        super(id, context);
        this.context = context;
    }

    /**
     * Always uses id "0" and runs init before returning, so callers never receive an uninitialized
     * container. Failures during init reach the caller as a RuntimeException.
     */
    public static BESWebContainer createInstance(ServerContext context) {
        CloudWebContainer webContainer = new CloudWebContainer("0", context);
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST, "Creating new instance of PEWebContainer.");
        }
        webContainer.init(context);
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST, "Initialization of PEWebContainer.");
        }

        return webContainer;
    }

    /**
     * Init operation:
     * (1) Create app server,engine,connectors
     * (2) setup resources, realms and virtual hosts
     */
    protected void init(ServerContext context) {
        // Reset on every init, so each call starts with an empty name-to-connector map.
        connectorMap = new HashMap<>();
        try {
            DomTemplate serverBean = context.getConfigBean();
            // Published under rootConfig before anything is built, so code reached during the
            // later steps can find the same tree.
            ConfigProviderGlobals.addGlobalItem("rootConfig", serverBean);

            DomTemplate wcBean = serverBean.getElement("web-container");
            // The server must exist and own the service before the engine and connectors are
            // attached to _embedded.
            StandardServer server = createServer(serverBean);
            _embedded.setServer(server);
            server.addService(_embedded); //embedded class in BESWebContainer used to create connector.
            Engine engine = createEngine(serverBean);
            // Must run before configEngine: this call sets the static nlEngine that configEngine
            // tests when deciding whether to keep a NativeLifecycleListener.
            createConnectors(wcBean, DEFAULT_CONNECTOR_CUSTOMIZER_CONSUMER);
            configEngine(engine, wcBean);
            createTxManager();
            createResources();

            DomTemplate securityService = serverBean.getElement("security-service");
            loadRealms(securityService);
            // createEngine looked up the default realm before any realm was loaded. The realm is
            // set again here, after loadRealms has filled the loaded realms, so the engine ends up
            // with the realm built from config.
            engine.setRealm(_embedded.getRealm(securityService.getAttribute("default-realm")));

            //read global access logging
            DomTemplate httpService = wcBean.getElement("http-service");
            // Boolean.valueOf yields false for a missing attribute, so global access logging is
            // off unless the attribute reads true (in any case).
            boolean globalAccessLogEnabled = Boolean.valueOf(httpService.getAttribute("global-access-log-enabled"));

            // HttpsURLConnection.setDefaultHostnameVerifier is JVM-wide, so the verifier applies
            // to every later HttpsURLConnection in the process, not only to this container. Any
            // failure to load, instantiate or cast the class is logged as a warning and init
            // carries on.
            String hostnameVerifierClassName = httpService.getAttribute("hostname-verifier-class-name");
            if (StringUtils.isNotBlank(hostnameVerifierClassName)) {
                try {
                    Class<?> hostnameVerifierClass = Class.forName(hostnameVerifierClassName);
                    Object instance = hostnameVerifierClass.newInstance();
                    HttpsURLConnection.setDefaultHostnameVerifier((HostnameVerifier) instance);
                } catch (Exception e) {
                    _logger.log(Level.WARNING, "Can not set default hostname verifier: " + hostnameVerifierClassName, e);
                }
            }

            // The web-container element is passed as the first argument; createHosts reads
            // virtual-server elements from it, and createHost reads the http-service child from
            // it.
            createHosts(wcBean, serverBean.getElement("security-service"), globalAccessLogEnabled, serverBean);
            // Runs after the hosts are created. It removes work directories whose names no longer
            // match a configured virtual server.
            cleanWorkDir(wcBean, engine.getName());
        } catch (Exception e) {
            _logger.log(Level.SEVERE, "Failed to init web container!", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the top-level server. Three optional listeners are added only when their attribute
     * reads true; the others are always added. Every listener comes from loadListener, which logs
     * and returns null when a class cannot be loaded.
     */
    protected StandardServer createServer(DomTemplate serverBean) {
        StandardServer server = new StandardServer();

        if (Boolean.valueOf(serverBean.getAttribute("log-version"))) {
            server.addLifecycleListener(loadListener("org.apache.catalina.startup.VersionLoggerListener"));
        }
        if (Boolean.valueOf(serverBean.getAttribute("memory-leak-prevention"))) {
            server.addLifecycleListener(loadListener("org.apache.catalina.core.JreMemoryLeakPreventionListener"));
        }
        if (Boolean.valueOf(serverBean.getAttribute("threadlocal-leak-prevention"))) {
            server.addLifecycleListener(loadListener("org.apache.catalina.core.ThreadLocalLeakPreventionListener"));
        }

        server.setAddress(serverBean.getAttribute("adminhost"));
        // adminport is not passed through the translator, so it must be a plain integer string;
        // anything else throws NumberFormatException and init fails.
        server.setPort(Integer.parseInt(serverBean.getAttribute("adminport")));
        server.setShutdown(serverBean.getAttribute("stop"));
        server.addLifecycleListener(loadListener("org.apache.catalina.mbeans.GlobalResourcesLifecycleListener"));
        server.addLifecycleListener(loadListener("com.talvazo.enterprise.webtier.util.mbeanserver.BesJmxRemoteLifecycleListener"));
        server.addLifecycleListener(loadListener("com.talvazo.enterprise.webtier.core.SystemStartedListener"));
        // Both instanceRoot and installRoot system properties must be set, because new File(null)
        // throws NullPointerException.
        server.setCatalinaBase(new File(System.getProperty("com.talvazo.instanceRoot")));
        server.setCatalinaHome(new File(System.getProperty("com.talvazo.installRoot")));

        return server;
    }

    /**
     * Adds each listener and valve element of the web-container to the engine in document order. A
     * NativeLifecycleListener entry is skipped while nlEngine is NONE, meaning no enabled listener
     * asked for APR io or NativeSSL/KAE. Otherwise that listener receives the engine's name
     * string, for example kae.
     */
    protected void configEngine(Engine engine, DomTemplate wcBean) {
        for ( DomTemplate listener : wcBean.getElements("listener")) {
            if ("com.talvazo.enterprise.webtier.core.NativeLifecycleListener".equals(listener.getAttribute("class-name")) &&
                NativeListenerEngine.NONE.equals(nlEngine)) {
                continue;
            }
            // A class that fails to load yields null and is skipped; the loop does not stop.
            LifecycleListener lifecycleListener = loadListener(listener.getAttribute("class-name"));
            if(lifecycleListener == null) {
                continue;
            }

            //set property for lifecycleListener
            BeanInspectUtils.transmitProperties(lifecycleListener, listener.getElements("property"));
            if (lifecycleListener instanceof NativeLifecycleListener) {
                NativeLifecycleListener nativeLifecycleListener = (NativeLifecycleListener) lifecycleListener;
                nativeLifecycleListener.setSSLEngine(nlEngine.getName());
            }
            engine.addLifecycleListener(lifecycleListener);
        }

        for ( DomTemplate valve : wcBean.getElements("valve")) {
            // loadInstance is inherited, and a null result skips the element. A class that loads
            // but is not a Valve throws ClassCastException, which reaches the catch in init.
            Valve besValve = (Valve) loadInstance(valve.getAttribute("class-name"));
            if (besValve == null) {
                 continue;
             }
             //set property for valve
             BeanInspectUtils.transmitProperties(besValve, valve);
             BeanInspectUtils.transmitProperties(besValve, valve.getElements("property"));
             ((DefaultEngine)engine).addValve(besValve);
        }
    }

    /**
     * Catches Throwable, so a missing class, a linkage error or a constructor failure all become a
     * SEVERE log entry and a null return. Every caller must allow for null.
     */
    private LifecycleListener loadListener(String className) {
        try {
            Class clazz = Class.forName(className);
            return (LifecycleListener) clazz.newInstance();
        } catch (Throwable ex) {
            _logger.log(Level.SEVERE, ex.getMessage() + ":" + className, ex);
            return null;
        }
    }

    /**
     * Returns the common class loader from the server context. Realm and credential-handler
     * classes are loaded through it, while listeners and thread-pool classes use Class.forName.
     */
    public ClassLoader getClassLoader(){
        return context.getCommonClassLoader();
    }

    /**
     * Config connectors
     */
    public void createConnectors(DomTemplate webContainer, Consumer<Connector> customizeConsumer) {
        // Walks every http-listener element in order; only those whose enabled attribute reads
        // true produce a connector.
        DomTemplate[] httpListeners = webContainer.getElements("http-listener").toArray(new DomTemplate[0]);
        DomTemplate httpListener = null;
        if (httpListeners != null) {
            try {
                for (int i = 0; i < httpListeners.length; i++) {
                    httpListener = httpListeners[i];
                    if (Boolean.valueOf(httpListener.getAttribute("enabled"))) {
                        String securityEnabled = httpListener.getAttribute("security-enabled");
                        DomTemplate ssl = httpListener.getElement("ssl");
                        String sslMode = null;
                        if (ssl != null) {
                            sslMode = ssl.getAttribute("ssl-mode");
                        }

                        //APR | NativeSSL | KAE stand for three native modes
                        // APR is used for io-mode, another is used for ssl-mode
                        if ("APR".equals(httpListener.getAttribute("io-mode")) ||
                            (Boolean.valueOf(securityEnabled) && "NativeSSL".equals(sslMode))) {
                            // nlEngine only moves away from NONE here, and with several listeners
                            // the last matching one wins. For example, a KAE listener followed by
                            // an APR listener leaves ON. The io-mode test reads the attribute
                            // only, not an io-mode property child.
                            nlEngine = NativeListenerEngine.ON;
                        }

                        // KAE ssl mode
                        if (Boolean.valueOf(securityEnabled) && "KAE".equals(sslMode)) {
                            nlEngine = NativeListenerEngine.KAE;
                        }

                        createConnector(httpListener, webContainer.getElement("http-service"), customizeConsumer);

                        if (defaultRedirectPort == -1 && Boolean.valueOf(securityEnabled)) {
                            defaultRedirectPort = Integer.parseInt(translator.getTranslatedValue(httpListener.getAttribute("port")));
                        }
                    }
                }
            } catch (NumberFormatException ex) {
                // A NumberFormatException from any listener, such as a non-numeric port or
                // accept-count, ends the whole loop. Listeners after it are not created, the log
                // names the listener being processed, and setDefaultRedirectPort still runs. Other
                // exceptions propagate to init.
                _logger.log(Level.SEVERE, String.format("Failed to create connector %s:" + ex.getMessage(),
                        httpListener.getAttribute("name")), ex);
            }
        }
        // Runs after all connectors exist, so connectors built before the first secure listener
        // also receive its port. Example: http on 8080, then https on 8443; the 8080 connector
        // gets redirect port 8443 here, provided it still reads -1.
        setDefaultRedirectPort();
    }

    /**
     * Create a HTTP or HTTPS connector.
     */
    public BESCoyoteConnector createConnector(DomTemplate httpListener, DomTemplate httpService,
        Consumer<Connector> customizeConsumer) {
        // The port attribute is translated before parsing, so it may hold a system-property
        // reference. A non-numeric result throws NumberFormatException, which createConnectors
        // catches.
        int port = Integer.parseInt(translator.getTranslatedValue(httpListener.getAttribute("port")));
        boolean isSecure = Boolean.valueOf(httpListener.getAttribute("security-enabled"));

        // Set before the connector is built, so a secure listener receives its own port as
        // redirect port at the end of this method.
        if (isSecure && defaultRedirectPort == -1) {
            defaultRedirectPort = port;
        }
        String address = translator.getTranslatedValue(httpListener.getAttribute("address"));
        // These three spellings become null for the createConnector call, so no specific address
        // is given there. configureConnector later passes the translated address attribute to
        // setAddress unchanged.
        if ("any".equals(address) || "ANY".equals(address) || "INADDR_ANY".equals(address)) {
            address = null;
        }

        // An explicit protocol attribute wins. Without one, the protocol class is chosen from
        // io-mode and jk-enabled.
        String protocol = httpListener.getAttribute("protocol");
        if (StringUtils.isBlank(protocol)) {
            boolean isJkEnabled = Boolean.valueOf(httpListener.getAttribute("jk-enabled"));
            String ioMode = httpListener.getAttribute("io-mode");

            // An io-mode property child overrides the attribute; the first such child wins, and
            // its value is translated. The override affects only the protocol choice, because the
            // APR tests in createConnectors and configureConnector read the attribute.
            DomTemplate[] httpListenerProps = httpListener.getElements("property").toArray(new DomTemplate[0]);
            if (httpListenerProps != null) {
                for (int i = 0; i < httpListenerProps.length; i++) {
                    String propName = httpListenerProps[i].getAttribute("name");
                    if (StringUtils.isBlank(propName)) {
                        continue;
                    }
                    if ("io-mode".equals(propName)) {
                        ioMode = translator.getTranslatedValue(httpListenerProps[i].getAttribute("value"));
                        break;
                    }
                }
            }
            // A switch on a String needs a non-null value, so a listener with neither a protocol
            // nor any io-mode throws NullPointerException. BIO, APR, NIO and unknown values all
            // map to the NIO classes; only AIO selects NIO2. jk-enabled true picks the AJP variant
            // of each, e.g. AIO with jk enabled gives AjpNio2Protocol.
            switch (ioMode) {
            case "BIO":
                if (isJkEnabled) {
                    protocol = "org.apache.coyote.ajp.AjpNioProtocol";
                } else {
                    protocol = "org.apache.coyote.http11.Http11NioProtocol";
                }
                break;
            case "APR":
                if (isJkEnabled) {
                    protocol = "org.apache.coyote.ajp.AjpNioProtocol";
                } else {
                    protocol = "org.apache.coyote.http11.Http11NioProtocol";
                }
                break;

            case "AIO":
                if (isJkEnabled) {
                    protocol = "org.apache.coyote.ajp.AjpNio2Protocol";
                } else {
                    protocol = "org.apache.coyote.http11.Http11Nio2Protocol";
                }
                break;

            case "NIO":
            default:
                if (isJkEnabled) {
                    protocol = "org.apache.coyote.ajp.AjpNioProtocol";
                } else {
                    protocol = "org.apache.coyote.http11.Http11NioProtocol";
                }
                break;
            }
        }

        // _embedded.createConnector must return a BESCoyoteConnector; any other type fails the
        // cast.
        BESCoyoteConnector connector = (BESCoyoteConnector) _embedded.createConnector(address, port, protocol);
        connector.setName(httpListener.getAttribute("name"));


        if (isSecure) {
            connector.setScheme("https");
            connector.setSecure(true);
        }

        // A non-empty jk-secret is stored and makes the secret required. An empty or missing one
        // sets the requirement off explicitly.
        String jkSecret = httpListener.getAttribute("jk-secret");
        if (!StringUtils.isEmpty(jkSecret)) {
            connector.setJkSecret(jkSecret);
            connector.setSecretRequired(true);
        } else {
            connector.setSecretRequired(false);
        }

        //config protocol handler
        configureConnector(connector, httpListener, isSecure, httpService, customizeConsumer);

        if (_logger.isLoggable(Level.FINE)) {
            _logger.log(Level.FINE, "create.listenerport", new Object[] { port, connector });
        }


        // register the executor of the customized connector
        if (customizeConsumer != null) {
            // The consumer may change the protocol handler's executor, so the executor is read
            // back afterwards and registered. configureThreadPool does not register one when a
            // consumer is given, so this is the only registration on that path.
            customizeConsumer.accept(connector);
            Executor executor = (Executor)
                connector.getProtocolHandler().getExecutor();
            _embedded.addExecutor(executor);

        }
        // The connector joins the service first and is then given the service reference.
        _embedded.addConnector(connector);
        connector.setService(_embedded);

        //Add to a map
        connectorMap.put(httpListener.getAttribute("name"), connector);
        // connectorMap is keyed by listener name, so two listeners with the same name leave only
        // the later connector in the map, although both are added to the service. A redirect port
        // set explicitly in configureConnector is not -1 and is kept.
        if (connector.getRedirectPort() == -1 && defaultRedirectPort != -1) {
            connector.setRedirectPort(defaultRedirectPort);
        }
        return connector;
    }

    /**
     * Order matters here. Thread pool, keep-alive and HTTP settings come first. The SSL
     * implementation default is chosen before TLS setup, which may replace it through
     * ssl-implementation-name. Property children are applied last, after every attribute-driven
     * setter.
     */
    private void configureConnector(BESCoyoteConnector connector, DomTemplate httpListener, boolean isSecure,
        DomTemplate httpService, Consumer<Connector> customizeConsumer) {
        // Config thread-pool
        configureThreadPool(connector, httpListener, customizeConsumer);
        // Config keep-alive
        configureKeepAlive(connector, httpListener.getElement("keep-alive"));

        // Config connection
        configureHttpProtocol(connector, httpListener.getElement("http-protocol"));

        // SSL Implementation
        DomTemplate ssl = httpListener.getElement("ssl");
        String sslMode = null;
        if (ssl != null) {
            sslMode = ssl.getAttribute("ssl-mode");
        }

        // When the io-mode attribute is APR, neither implementation is set here. Otherwise a
        // secure listener with ssl-mode NativeSSL or KAE uses the OpenSSL implementation, and
        // every other case uses JSSE.
        if (!"APR".equals(httpListener.getAttribute("io-mode"))) {
            if (Boolean.parseBoolean(httpListener.getAttribute("security-enabled")) &&
                ("NativeSSL".equals(sslMode) || "KAE".equals(sslMode))) {
                connector.setSslImplementationName(OpenSSLImplementation.class.getName());
            } else {
                connector.setSslImplementationName(JSSEImplementation.class.getName());
            }
        }

        // Config http2 support
        if (Boolean.parseBoolean(httpListener.getAttribute("http2-enabled"))) {
            // Requires both an http2-protocol and a keep-alive child and a numeric
            // keep-alive-timeout; otherwise this throws. The listener's keep-alive timeout in
            // seconds is written into the http2-protocol element in milliseconds (e.g. 30 becomes
            // "30000") and is then copied to the upgrade protocol. The write changes the shared
            // config element.
            DomTemplate http2Protocol = httpListener.getElement("http2-protocol");

            // use keepAliveTimeout of http-listener as http2 timeout
            http2Protocol.setAttribute("keep-alive-timeout", String.valueOf(Long.parseLong(httpListener.getElement(
                "keep-alive").getAttribute("keep-alive-timeout")) * 1000));
            configureHttp2Protocol(connector, http2Protocol);
        }

        // Locale.ENGLISH keeps the lower-casing independent of the JVM default locale; under a
        // Turkish default locale, for example, 'I' would not become 'i'.
        if (httpListener.getAttribute("default-virtual-server") != null) {
            connector.setDefaultVirtualServer(
                httpListener.getAttribute("default-virtual-server").toLowerCase(Locale.ENGLISH));
        }
        if (httpListener.getAttribute("proxy-name") != null) {
            connector.setProxyName(httpListener.getAttribute("proxy-name"));
        }

        // Among the numeric attributes, only proxy-port and redirect-port go through the
        // translator. The attributes below are parsed raw, and a non-numeric value throws
        // NumberFormatException, which createConnectors catches.
        if (!StringUtils.isBlank(httpListener.getAttribute("proxy-port"))) {
            connector.setProxyPort(Integer.parseInt(
                        translator.getTranslatedValue(httpListener.getAttribute("proxy-port"))));
        }
        if (!StringUtils.isBlank(httpListener.getAttribute("redirect-port"))) {
            connector.setRedirectPort(Integer.parseInt(
                        translator.getTranslatedValue(httpListener.getAttribute("redirect-port"))));
        }

        if (!StringUtils.isBlank(httpListener.getAttribute("use-ip-vhosts"))) {
            connector.setUseIPVHosts(Boolean.valueOf(httpListener.getAttribute("use-ip-vhosts")));
        }
        if (!StringUtils.isBlank(httpListener.getAttribute("accept-count"))) {
            connector.setAcceptCount(Integer.valueOf(httpListener.getAttribute("accept-count")));
        }
        if (!StringUtils.isBlank(httpListener.getAttribute("acceptor-thread"))) {
            connector.setAcceptorThreadCount(Integer.valueOf(httpListener.getAttribute("acceptor-thread")));
        }
        if (!StringUtils.isBlank(httpListener.getAttribute("acceptor-thread-priority"))) {
            connector.setAcceptorThreadPriority(Integer.valueOf(httpListener.getAttribute("acceptor-thread-priority")));
        }
        // Unlike createConnector, this step does not map any/ANY/INADDR_ANY to null; the
        // translated attribute is passed as it is.
        if(httpListener.getAttribute("address") != null) {
            connector.setAddress(String.valueOf(translator.getTranslatedValue(httpListener.getAttribute("address"))));
        }
        if (!StringUtils.isBlank(httpListener.getAttribute("bind-on-init"))) {
            connector.setBindOnInit(Boolean.valueOf(httpListener.getAttribute("bind-on-init")));
        }
        if (!StringUtils.isBlank(httpListener.getAttribute("connection-linger"))) {
            connector.setConnectionLinger(Integer.valueOf(httpListener.getAttribute("connection-linger")));
        }
        if (!StringUtils.isBlank(httpListener.getAttribute("connection-timeout"))) {
            connector.setConnectionTimeout(Integer.valueOf(httpListener.getAttribute("connection-timeout")));
        }
        if (!StringUtils.isBlank(httpListener.getAttribute("executor-termination-timeout-millis"))) {
            connector.setExecutorTerminationTimeoutMillis(
                    Integer.valueOf(httpListener.getAttribute("executor-termination-timeout-millis")));
        }
        if (!StringUtils.isBlank(httpListener.getAttribute("max-connections"))) {
            connector.setMaxConnections(Integer.valueOf(httpListener.getAttribute("max-connections")));
        }
        if (!StringUtils.isBlank(httpListener.getAttribute("processor-cache"))) {
            connector.setProcessorCache(Integer.valueOf(httpListener.getAttribute("processor-cache")));
        }
        if (!StringUtils.isBlank(httpListener.getAttribute("socket-buffer"))) {
            connector.setSocketBuffer(Integer.valueOf(httpListener.getAttribute("socket-buffer")));
        }
        if (!StringUtils.isBlank(httpListener.getAttribute("security-enabled"))) {
            connector.setSecurityEnabled(Boolean.valueOf(httpListener.getAttribute("security-enabled")));
        }
        if (!StringUtils.isBlank(httpListener.getAttribute("tcp-no-delay"))) {
            connector.setTcpNoDelay(Boolean.valueOf(httpListener.getAttribute("tcp-no-delay")));
        }
        if (!StringUtils.isBlank(httpListener.getAttribute("thread-priority"))) {
            connector.setThreadPriority(Integer.valueOf(httpListener.getAttribute("thread-priority")));
        }
        if (!StringUtils.isBlank(httpListener.getAttribute("upgrade-async-write-buffer-size"))) {
            connector.setUpgradeAsyncWriteBufferSize(Integer.valueOf(httpListener.getAttribute("upgrade-async-write-buffer-size")));
        }

        if (!StringUtils.isBlank(httpListener.getAttribute("app-read-buf-size"))) {
            connector.setAppReadBufSize(Integer.valueOf(httpListener.getAttribute("app-read-buf-size")));
        }
        if (!StringUtils.isBlank(httpListener.getAttribute("app-write-buf-size"))) {
            connector.setAppWriteBufSize(Integer.valueOf(httpListener.getAttribute("app-write-buf-size")));
        }

        if (!StringUtils.isBlank(httpListener.getAttribute("io-independent"))) {
            connector.setIOIndependent(Boolean.parseBoolean(httpListener.getAttribute("io-independent")));
        }
        // Only one TLS source is used. gmssl-enabled true takes precedence, then any
        // ssl-host-config elements, then the single ssl element. Non-secure listeners skip all
        // three.
        if (isSecure) {
            List<DomTemplate> sslHostConfigBeans = httpListener.getElements("ssl-host-config");
            if (Boolean.parseBoolean(httpListener.getAttribute("gmssl-enabled"))) {
                // for gmssl
                configureGMSSL(httpListener.getElement("gmssl"), connector);
            } else if (sslHostConfigBeans != null && !sslHostConfigBeans.isEmpty()) {
                configureConnectorSSLHostConfig(sslHostConfigBeans, connector);
            } else {
                // Config SSL
                configureSSL(httpListener.getElement("ssl"), connector);
            }
        }

        // Runs last, so listener property children are applied after every attribute handled
        // above.
        configureHttpListenerProperties(httpListener, connector);
    }

    /**
     * Config thread-pool
     */
    protected void configureThreadPool(BESCoyoteConnector connector, DomTemplate httpListener,
        Consumer<Connector> customizeConsumer) {
        // Runs only when a thread-pool name is given. That name must match a thread-pool element
        // under thread-pools; otherwise a RuntimeException stops init.
        if (httpListener.getAttribute("thread-pool") != null) {
            DomTemplate threadPool = findThreadForHttpListener(httpListener);
            if (threadPool == null) {
                throw new RuntimeException(
                    "Must specify thread pool for http listener " + httpListener.getAttribute("name"));
            }
            Executor executor = null;
            // A virtual-thread executor is used only when the pool asks for one and the runtime
            // offers Java 21 features. In every other case, including virtual-thread true on an
            // older runtime, the pool is built by createExecutor.
            if (Boolean.parseBoolean(threadPool.getAttribute("virtual-thread")) &&
                JreCompat.isJre21Available()) {
                executor = new StandardVirtualThreadExecutor();
            } else {
                executor = createExecutor(threadPool);
            }
            // Naming applies only to WorkThreadExecutor and its subclasses. Example: a secure
            // listener on port 8443 gets the name httpSSLWorkerThread-8443 and the thread name
            // prefix httpSSLWorkerThread-8443-. A port written in system-property syntax is first
            // resolved through SystemPropertyConstants.replace.
            if (executor instanceof WorkThreadExecutor) {
                StringBuilder sb =
                    new StringBuilder(Boolean.valueOf(httpListener.getAttribute("security-enabled")) ?
                        DEFAULT_HTTPS_EXECUTOR_NAME_PREFIX :
                        DEFAULT_HTTP_EXECUTOR_NAME_PREFIX);
                String port = httpListener.getAttribute("port");
                if (SystemPropertyConstants.isSystemPropertySyntax(port)) {
                    sb.append(SystemPropertyConstants.replace(port));
                } else {
                    sb.append(port);
                }
                ((WorkThreadExecutor) executor).setName(sb.toString());
                ((WorkThreadExecutor) executor).setThreadPoolName(threadPool.getAttribute("name"));
                // The dash is appended after setName, so only the thread name prefix carries it.
                sb.append("-");
                ((WorkThreadExecutor) executor).setNamePrefix(sb.toString());
            }

            // Failures are logged and not rethrown. The executor is registered with the service
            // here only when no customizer is given; otherwise createConnector registers it after
            // customization.
            try {
                setExecutor(connector, executor);
                if (customizeConsumer == null) {
                    _embedded.addExecutor(executor);
                }

            } catch (Exception ex) {
                _logger.log(Level.SEVERE, "Failed to set executor for http listener:" + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Chooses the executor class. self-tuning exactly "true" gives SelfTuningWorkThreadExecutor, a
     * missing class-name gives WorkThreadExecutor, and otherwise the named class is used, falling
     * back to WorkThreadExecutor with a warning if Class.forName fails. The pool element's
     * attributes become bean properties. An instantiation failure logs SEVERE and returns null.
     */
    protected Executor createExecutor(DomTemplate connThreadPool) {
        Class tpClassName = null;
        if ("true".equals(connThreadPool.getAttribute("self-tuning"))) {
            try {
                tpClassName = SelfTuningWorkThreadExecutor.class;
            } catch (Exception e) {
                _logger.log(Level.WARNING,
                    "Failed to load com.talvazo.enterprise.webtier.core.SelfTuningWorkThreadExecutor, " + "use " +
                        WorkThreadExecutor.class.getName() + " defaultly!");
                tpClassName = WorkThreadExecutor.class;
            }
        } else if (connThreadPool.getAttribute("class-name") == null) {
            tpClassName = WorkThreadExecutor.class;
        } else {
            try {
                tpClassName = Class.forName(connThreadPool.getAttribute("class-name"));
            } catch (Exception e) {
                _logger.log(Level.WARNING, "Failed to load " + connThreadPool.getAttribute("class-name")
                        + ", use " + WorkThreadExecutor.class.getName() + " defaultly!");
                tpClassName = WorkThreadExecutor.class;
            }
        }
        try {
            Executor ex = (Executor) tpClassName.newInstance();
            BeanInspectUtils.transmitProperties(ex, connThreadPool);
            return ex;
        } catch (Exception ex) {
            _logger.log(Level.SEVERE, "Failed to create executor:" + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * A linear search by exact name that returns the first match, so a later pool with a duplicate
     * name is never used. Returns null when the list is null or nothing matches.
     */
    protected DomTemplate findThreadForHttpListener(DomTemplate httpListener) {
        List<DomTemplate> threadPools = context.getConfigBean().getElement(
            "thread-pools").getElements("thread-pool");
        if (threadPools == null) {
            return null;
        }

        for ( DomTemplate threadPool: threadPools) {
            if (threadPool.getAttribute("name").equals(httpListener.getAttribute("thread-pool"))) {
                return threadPool;
            }
        }
        return null;
    }

    /**
     * Builds one SSLHostConfig from a single ssl element and registers its host name as the
     * protocol handler's default. cert-type CER selects keystore and truststore settings; any
     * other value selects separate certificate, key and chain files. Missing values fall back to
     * the javax.net.ssl.* system properties read below. A null element leaves the connector
     * without this configuration.
     */
    protected void configureSSL(DomTemplate ssl, BESCoyoteConnector connector) {
        if (ssl == null) {
            return;
        }

        SSLHostConfig defaultSSLHostConfig = new SSLHostConfig();

        // equals is called on the attribute itself, so a missing cert-type throws
        // NullPointerException.
        if (ssl.getAttribute("cert-type").equals("CER")) {
            String keystoreFile = translator.getTranslatedValue(ssl.getAttribute("keystore-file"));
            // File paths are checked with isBlank, so an empty attribute also falls back to the
            // system property. Passwords below fall back only when the attribute is null, so an
            // empty password string is kept as given.
            if (!StringUtils.isBlank(keystoreFile)) {
                defaultSSLHostConfig.setCertificateKeystoreFile(keystoreFile);
            }  else {
                String prop = System.getProperty("javax.net.ssl.keyStore");
                if(prop != null) {
                    defaultSSLHostConfig.setCertificateKeystoreFile(prop);
                }
            }

            // Keystore and truststore types default to JKS when the attribute is absent.
            String keystoreType = ssl.getAttribute("keystore-type");
            if (keystoreType != null) {
                defaultSSLHostConfig.setCertificateKeystoreType(keystoreType);
            } else {
                defaultSSLHostConfig.setCertificateKeystoreType
                    ("JKS");
            }

            String keystorePass = ssl.getAttribute("keystore-pass");
            if (keystorePass == null) {
                keystorePass = System.getProperty("javax.net.ssl.keyStorePassword");
            }
            if (keystorePass != null) {
                defaultSSLHostConfig.setCertificateKeystorePassword(keystorePass);
            }

            String truststoreFile = translator.getTranslatedValue(ssl.getAttribute
                ("truststore-file"));
            if (!StringUtils.isBlank(truststoreFile)) {
                defaultSSLHostConfig.setTruststoreFile(truststoreFile);
            }  else {
                String prop = System.getProperty("javax.net.ssl.trustStore");
                if(prop != null) {
                    defaultSSLHostConfig.setTruststoreFile(prop);
                }
            }

            String truststoreType = ssl.getAttribute("truststore-type");
            if (truststoreType != null) {
                defaultSSLHostConfig.setTruststoreType(truststoreType);
            } else {
                defaultSSLHostConfig.setTruststoreType("JKS");
            }

            String truststorePass = ssl.getAttribute("truststore-pass");
            if (truststorePass == null) {
                truststorePass = System.getProperty
                    ("javax.net.ssl.trustStorePassword");
            }
            if (truststorePass != null) {
                defaultSSLHostConfig.setTruststorePassword(truststorePass);
            }

            String keyAlias = ssl.getAttribute("key-alias");
            if (keyAlias != null) {
                defaultSSLHostConfig.setCertificateKeyAlias(keyAlias);
            }
        } else {
            String certificateFile = translator.getTranslatedValue(ssl.getAttribute("certificate-file"));
            if (!StringUtils.isBlank(certificateFile)) {
                defaultSSLHostConfig.setCertificateFile(certificateFile);
            }  else {
                String prop = System.getProperty("javax.net.ssl.certificateFile");
                if(prop != null) {
                    defaultSSLHostConfig.setCertificateFile(prop);
                }
            }

            String certificateKeyFile = translator.getTranslatedValue(ssl.getAttribute("certificate-key-file"));
            if (!StringUtils.isBlank(certificateKeyFile)) {
                defaultSSLHostConfig.setCertificateKeyFile(certificateKeyFile);
            }  else {
                String prop = System.getProperty("javax.net.ssl.certificateKeyFile");
                if(prop != null) {
                    defaultSSLHostConfig.setCertificateKeyFile(prop);
                }
            }

            String certificateChainFile = translator.getTranslatedValue(ssl.getAttribute
                ("certificate-chain-file"));
            if (!StringUtils.isBlank(certificateChainFile)) {
                defaultSSLHostConfig.setCertificateChainFile(certificateChainFile);
            }  else {
                String prop = System.getProperty("javax.net.ssl.certificateChainFile");
                if(prop != null) {
                    defaultSSLHostConfig.setCertificateChainFile(prop);
                }
            }
        }

        // key-pass, client-auth and ssl-protocol apply to both certificate styles and are set only
        // when present.
        String keyPass = ssl.getAttribute("key-pass");
        if (keyPass != null) {
            defaultSSLHostConfig.setCertificateKeyPassword(keyPass);
        }

        String clientAuth = ssl.getAttribute("client-auth");
        if (clientAuth != null) {
            defaultSSLHostConfig.setCertificateVerification(clientAuth);
        }

        String sslProtocol = ssl.getAttribute("ssl-protocol");
        if (sslProtocol != null) {
            defaultSSLHostConfig.setSslProtocol(sslProtocol);
        }

        // An explicit protocol list wins. Otherwise the list is built from per-version flags
        // joined with '+'. For example, tls12 and tls13 enabled give "+TLSv1.2+TLSv1.3", and
        // removing the leading '+' leaves "TLSv1.2+TLSv1.3". With no flag true, an empty string is
        // passed.
        String sslEnabledProtocols = ssl.getAttribute("ssl-enabled-protocols");
        if (sslEnabledProtocols != null && !sslEnabledProtocols.isEmpty()) {
            defaultSSLHostConfig.setProtocols(sslEnabledProtocols);
        } else {
            StringBuffer protocols = new StringBuffer();
            if (Boolean.parseBoolean(ssl.getAttribute("ssl3-enabled"))) {
                protocols.append("+").append("SSLv3");
            }
            if (Boolean.parseBoolean(ssl.getAttribute("tls-enabled"))) {
                protocols.append("+").append("TLSv1");
            }
            if (Boolean.parseBoolean(ssl.getAttribute("tls11-enabled"))) {
                protocols.append("+").append("TLSv1.1");
            }
            if (Boolean.parseBoolean(ssl.getAttribute("tls12-enabled"))) {
                protocols.append("+").append("TLSv1.2");
            }
            if (Boolean.parseBoolean(ssl.getAttribute("tls13-enabled"))) {
                protocols.append("+").append("TLSv1.3");
            }
            if (protocols.length() > 0 && protocols.charAt(0) == '+') {
                protocols.deleteCharAt(0);
            }
            defaultSSLHostConfig.setProtocols(protocols.toString());
        }

        //disable DHE and kRSA unless the configured ciphers already mention them
        String ciphers = ssl.getAttribute("ciphers");
        // The default list already carries !DHE and !kRSA as tokens, so nothing is appended to it.
        if (StringUtils.isEmpty(ciphers)) {
            ciphers = "HIGH:!aNULL:!eNULL:!EXPORT:!DES:!RC4:!MD5:!DHE:!kRSA";
        }

        // Tokens are found by splitting on ':'. Example: "HIGH:!aNULL" contains none of DHE, !DHE,
        // +DHE, -DHE, kRSA, !kRSA, +kRSA or -kRSA, so it becomes "HIGH:!aNULL:!DHE:!kRSA". A list
        // that already names DHE in any of those forms keeps its own setting for it.
        String[] ciphersArray = ciphers.split(":");
        if (!StringUtils.contains(ciphersArray, "!DHE") &&
            !StringUtils.contains(ciphersArray, "DHE") &&
            !StringUtils.contains(ciphersArray, "+DHE") &&
            !StringUtils.contains(ciphersArray, "-DHE")) {
            ciphers += ":!DHE";
        }
        if (!StringUtils.contains(ciphersArray, "!kRSA") &&
            !StringUtils.contains(ciphersArray, "kRSA") &&
            !StringUtils.contains(ciphersArray, "+kRSA") &&
            !StringUtils.contains(ciphersArray, "-kRSA")) {
            ciphers += ":!kRSA";
        }

        defaultSSLHostConfig.setCiphers(ciphers);
        connector.addSslHostConfig(defaultSSLHostConfig);

        // The default name is registered only for AbstractHttp11JsseProtocol handlers, so AJP
        // connectors skip this step. The host config has already been added at this point.
        if (connector.getProtocolHandler() instanceof AbstractHttp11JsseProtocol) {
            AbstractHttp11JsseProtocol<NioChannel> protocolHandler =
                (AbstractHttp11JsseProtocol<NioChannel>) connector.getProtocolHandler();
            protocolHandler.setDefaultSSLHostConfigName(defaultSSLHostConfig.getHostName());
        }

        // Applied after configureConnector chose OpenSSL or JSSE, so this attribute overrides that
        // choice.
        String sslImplementationName = ssl.getAttribute("ssl-implementation-name");
        if (sslImplementationName != null) {
            connector.setSslImplementationName(sslImplementationName);
        }

        // ssl property children go to the connector, not to the host config, and their values are
        // translated first. A false return from configureHttpListenerProperty or a
        // NumberFormatException logs a warning, and the loop continues.
        DomTemplate[] sslProperties = ssl.getElements("property").toArray(new DomTemplate[0]);
        if (sslProperties != null) {
            for (int i = 0; i < sslProperties.length; i++) {
                String propName = sslProperties[i].getAttribute("name");
                String propValue = translator.getTranslatedValue(sslProperties[i].getAttribute("value"));
                try {
                    if (!configureHttpListenerProperty(propName, propValue, connector)) {
                        if (_logger.isLoggable(Level.WARNING)) {
                            _logger.log(Level.WARNING, String.format("Invalid ssl property %s.", propName));
                        }
                    }
                } catch (NumberFormatException nfe) {
                    if (_logger.isLoggable(Level.WARNING)) {
                        _logger.log(Level.WARNING, String.format("Invalid ssl property %s.", propName));
                    }
                }
            }
        }
    }

    /**
     * Builds one SSLHostConfig per ssl-host-config element. Attributes are copied as bean
     * properties first. The three file paths are then set again from their translated values,
     * replacing the untranslated copies.
     */
    private void configureConnectorSSLHostConfig(List<DomTemplate> sslHostConfigBeans, BESCoyoteConnector connector) {
        for (DomTemplate sslHostConfigBean : sslHostConfigBeans) {
            SSLHostConfig sslHostConfig = new SSLHostConfig();
            BeanInspectUtils.transmitProperties(sslHostConfig, sslHostConfigBean);

            String truststoreFile = translator.getTranslatedValue(
                sslHostConfigBean.getAttribute("truststore-file"));
            if (truststoreFile != null) {
                sslHostConfig.setTruststoreFile(truststoreFile);
            }
            String caCertificateFile = translator.getTranslatedValue(
                sslHostConfigBean.getAttribute("ca-certificate-file"));
            if (caCertificateFile != null) {
                sslHostConfig.setCaCertificateFile(caCertificateFile);
            }
            String certificateRevocationListFile = translator.getTranslatedValue(
                sslHostConfigBean.getAttribute("certificate-revocation-list-file"));
            if (certificateRevocationListFile != null) {
                sslHostConfig.setCertificateRevocationListFile(certificateRevocationListFile);
            }

            // Translated values are written back into each property element with setAttribute
            // before copying, so the config tree keeps the resolved values afterwards. The list is
            // a new ArrayList, but it holds the same element objects.
            if (sslHostConfigBean.getElements("property") != null) {
                List<DomTemplate> sslHostConfigProperties = new ArrayList<>(sslHostConfigBean.getElements("property"));
                for (DomTemplate property : sslHostConfigProperties) {
                    String value = property.getAttribute("value");
                    property.setAttribute("value", translator.getTranslatedValue(value));
                }
                BeanInspectUtils.transmitProperties(sslHostConfig, sslHostConfigProperties);
            }

            List<DomTemplate> certificates = sslHostConfigBean.getElements("certificate");
            if (certificates != null && !certificates.isEmpty()) {
                for (DomTemplate certificate : certificates) {
                    String typeValue = certificate.getAttribute("type");
                    SSLHostConfigCertificate.Type type;
                    // An empty or missing type means UNDEFINED. Any other value must exactly match
                    // an enum constant name; otherwise Type.valueOf throws
                    // IllegalArgumentException.
                    if (StringUtils.isEmpty(typeValue)) {
                        type = SSLHostConfigCertificate.Type.UNDEFINED;
                    } else {
                        type = SSLHostConfigCertificate.Type.valueOf(typeValue);
                    }
                    SSLHostConfigCertificate sslHostConfigCertificate =
                        new SSLHostConfigCertificate(sslHostConfig, type);
                    // As with the host config, attributes are copied first, and the translated
                    // file and password-file paths below replace them.
                    BeanInspectUtils.transmitProperties(sslHostConfigCertificate, certificate);

                    String certificateFile = translator.getTranslatedValue(
                        certificate.getAttribute("certificate-file"));
                    if (certificateFile != null) {
                        sslHostConfigCertificate.setCertificateFile(certificateFile);
                    }
                    String certificateChainFile = translator.getTranslatedValue(
                        certificate.getAttribute("certificate-chain-file"));
                    if (certificateChainFile != null) {
                        sslHostConfigCertificate.setCertificateChainFile(certificateChainFile);
                    }
                    String certificateKeyFile = translator.getTranslatedValue(
                        certificate.getAttribute("certificate-key-file"));
                    if (certificateKeyFile != null) {
                        sslHostConfigCertificate.setCertificateKeyFile(certificateKeyFile);
                    }
                    String certificateKeystoreFile = translator.getTranslatedValue(
                        certificate.getAttribute("certificate-keystore-file"));
                    if (certificateKeystoreFile != null) {
                        sslHostConfigCertificate.setCertificateKeystoreFile(certificateKeystoreFile);
                    }
                    String certificateKeyPasswordFile = translator.getTranslatedValue(
                            certificate.getAttribute("certificate-key-password-file"));
                    if (certificateKeyPasswordFile != null) {
                        sslHostConfigCertificate.setCertificateKeyPasswordFile(certificateKeyPasswordFile);
                    }
                    String certificateKeystorePasswordFile = translator.getTranslatedValue(
                            certificate.getAttribute("certificate-keystore-password-file"));
                    if (certificateKeystorePasswordFile != null) {
                        sslHostConfigCertificate.setCertificateKeystorePasswordFile(certificateKeystorePasswordFile);
                    }

                    if (certificate.getElements("property") != null) {
                        List<DomTemplate> certificateProperties = new ArrayList<>(certificate.getElements("property"));
                        for (DomTemplate property : certificateProperties) {
                            String value = property.getAttribute("value");
                            property.setAttribute("value", translator.getTranslatedValue(value));
                        }
                        BeanInspectUtils.transmitProperties(sslHostConfigCertificate, certificateProperties);
                    }

                    // Each certificate is attached to its host config before that config is added
                    // to the connector.
                    sslHostConfig.addCertificate(sslHostConfigCertificate);
                }
            }

            // Unlike configureSSL and configureGMSSL, this path sets no default host config name.
            connector.addSslHostConfig(sslHostConfig);
        }
    }

    /**
     * Configure GMSSL
     */
    protected void configureGMSSL(DomTemplate gmssl, BESCoyoteConnector connector) {
        // Builds one SSLHostConfig from the gmssl element and its certificate children. It returns
        // without any TLS setup when the element is missing or has no certificates.
        if (gmssl == null) {
            return;
        }

        List<DomTemplate> certificates = gmssl.getElements("certificate");
        if(certificates == null || certificates.isEmpty()) {
            return;
        }

        SSLHostConfig defaultSSLHostConfig = new SSLHostConfig();

        if ("CER".equals(gmssl.getAttribute("cert-type"))) {
            // Per-certificate values are joined into one string with GMSSL_SEPARATOR in
            // certificate order. For example, certificates with a.jks and b.jks give a.jks, the
            // separator, then b.jks. The joined string is then translated as a whole.
            String keystoreFile = StringUtils.join(certificates
                    .stream()
                    .map(certificate -> certificate.getAttribute("keystore-file"))
                    .collect(Collectors.toList()),
                    SystemPropertyConstants.GMSSL_SEPARATOR);
            keystoreFile = translator.getTranslatedValue(keystoreFile);
            if (StringUtils.isNotBlank(keystoreFile)) {
                defaultSSLHostConfig.setCertificateKeystoreFile(keystoreFile);
            }  else {
                String prop = System.getProperty("javax.net.ssl.keyStore");
                if (prop != null) {
                    defaultSSLHostConfig.setCertificateKeystoreFile(prop);
                }
            }

            String keystorePass = StringUtils.join(certificates
                    .stream()
                    .map(certificate -> certificate.getAttribute("keystore-pass"))
                    .collect(Collectors.toList()),
                    SystemPropertyConstants.GMSSL_SEPARATOR);
            // The joined passwords are not translated, unlike the joined file paths.
            if (StringUtils.isNotBlank(keystorePass)) {
                defaultSSLHostConfig.setCertificateKeystorePassword(keystorePass);
            } else {
                String prop = System.getProperty("javax.net.ssl.keyStorePassword");
                if (prop != null) {
                    defaultSSLHostConfig.setCertificateKeystorePassword(prop);
                }
            }

            String keystoreType = StringUtils.join(certificates
                    .stream()
                    .map(certificate -> certificate.getAttribute("keystore-type"))
                    .collect(Collectors.toList()),
                    SystemPropertyConstants.GMSSL_SEPARATOR);
            if (StringUtils.isNotBlank(keystoreType)) {
                defaultSSLHostConfig.setCertificateKeystoreType(keystoreType);
            } else {
                defaultSSLHostConfig.setCertificateKeystoreType
                    ("JKS");
            }
        } else {
            String certificateFile = StringUtils.join(certificates
                    .stream()
                    .map(certificate -> certificate.getAttribute("certificate-file"))
                    .collect(Collectors.toList()),
                    SystemPropertyConstants.GMSSL_SEPARATOR);
            certificateFile = translator.getTranslatedValue(certificateFile);
            if (StringUtils.isNotBlank(certificateFile)) {
                defaultSSLHostConfig.setCertificateFile(certificateFile);
            } else {
                String prop = System.getProperty("javax.net.ssl.certificateFile");
                if (prop != null) {
                    defaultSSLHostConfig.setCertificateFile(prop);
                }
            }

            String certificateKeyFile = StringUtils.join(certificates
                    .stream()
                    .map(certificate -> certificate.getAttribute("certificate-key-file"))
                    .collect(Collectors.toList()),
                    SystemPropertyConstants.GMSSL_SEPARATOR);
            certificateKeyFile = translator.getTranslatedValue(certificateKeyFile);
            if (StringUtils.isNotBlank(certificateKeyFile)) {
                defaultSSLHostConfig.setCertificateKeyFile(certificateKeyFile);
            }  else {
                String prop = System.getProperty("javax.net.ssl.certificateKeyFile");
                if (prop != null) {
                    defaultSSLHostConfig.setCertificateKeyFile(prop);
                }
            }

            String certificateChainFile = StringUtils.join(certificates
                    .stream()
                    .map(certificate -> certificate.getAttribute("certificate-chain-file"))
                    .collect(Collectors.toList()),
                    SystemPropertyConstants.GMSSL_SEPARATOR);
            certificateChainFile = translator.getTranslatedValue(certificateChainFile);
            if (StringUtils.isNotBlank(certificateChainFile)) {
                defaultSSLHostConfig.setCertificateChainFile(certificateChainFile);
            }  else {
                String prop = System.getProperty("javax.net.ssl.certificateChainFile");
                if (prop != null) {
                    defaultSSLHostConfig.setCertificateChainFile(prop);
                }
            }
        }

        // key-alias and key-pass are joined the same way. Each is set for both certificate styles
        // when the result is not blank.
        String keyAlias = StringUtils.join(certificates
                .stream()
                .map(certificate -> certificate.getAttribute("key-alias"))
                .collect(Collectors.toList()),
                SystemPropertyConstants.GMSSL_SEPARATOR);
        if (StringUtils.isNotBlank(keyAlias)) {
            defaultSSLHostConfig.setCertificateKeyAlias(keyAlias);
        }

        String keyPass = StringUtils.join(certificates
                .stream()
                .map(certificate -> certificate.getAttribute("key-pass"))
                .collect(Collectors.toList()),
                SystemPropertyConstants.GMSSL_SEPARATOR);
        if (StringUtils.isNotBlank(keyPass)) {
            defaultSSLHostConfig.setCertificateKeyPassword(keyPass);
        }

        // Here the default name is registered before the host config is added, the reverse of the
        // order in configureSSL.
        if (connector.getProtocolHandler() instanceof AbstractHttp11JsseProtocol) {
            AbstractHttp11JsseProtocol<NioChannel> protocolHandler =
                (AbstractHttp11JsseProtocol<NioChannel>) connector.getProtocolHandler();
            protocolHandler.setDefaultSSLHostConfigName(defaultSSLHostConfig.getHostName());
        }

        connector.addSslHostConfig(defaultSSLHostConfig);

        // Without an explicit ssl-implementation-name, the GMSSL adapter class is used, overriding
        // configureConnector's choice.
        String sslImplementationName = gmssl.getAttribute("ssl-implementation-name");
        if (StringUtils.isNotBlank(sslImplementationName)) {
            connector.setSslImplementationName(sslImplementationName);
        } else {
            connector.setSslImplementationName("com.talvazo.enterprise.gmssl.adapter.GMSSLImplementation");
        }

        // Ciphers are adjusted only when given, with the same DHE/kRSA appending as configureSSL.
        // The result goes to the connector rather than the host config, and no default list is
        // supplied.
        String ciphers = gmssl.getAttribute("ciphers");
        if (StringUtils.isNotBlank(ciphers)) {
            String[] ciphersArray = ciphers.split(":");
            if (!StringUtils.contains(ciphersArray, "!DHE") &&
                !StringUtils.contains(ciphersArray, "DHE") &&
                !StringUtils.contains(ciphersArray, "+DHE") &&
                !StringUtils.contains(ciphersArray, "-DHE")) {
                ciphers += ":!DHE";
            }
            if (!StringUtils.contains(ciphersArray, "!kRSA") &&
                !StringUtils.contains(ciphersArray, "kRSA") &&
                !StringUtils.contains(ciphersArray, "+kRSA") &&
                !StringUtils.contains(ciphersArray, "-kRSA")) {
                ciphers += ":!kRSA";
            }
            connector.setCiphers(ciphers);
        }

        String clientAuth = gmssl.getAttribute("client-auth");
        if (StringUtils.isNotBlank(clientAuth)) {
            connector.setClientAuth(clientAuth);
        }

        // ssl-protocol defaults to GMTLS. Enabled protocols come from flags: both flags give
        // "GMTLS+TLSv1.2", and only tls12 gives "+TLSv1.2", which is trimmed to "TLSv1.2".
        String sslProtocol = gmssl.getAttribute("ssl-protocol");
        if (StringUtils.isNotBlank(sslProtocol)) {
            connector.setSslProtocol(sslProtocol);
        } else {
            connector.setSslProtocol("GMTLS");
        }

        String sslEnabledProtocols = gmssl.getAttribute("ssl-enabled-protocols");
        if (StringUtils.isNotBlank(sslEnabledProtocols)) {
            connector.setSslEnabledProtocols(sslEnabledProtocols);
        } else {
            StringBuilder protocols = new StringBuilder();
            if (Boolean.parseBoolean(gmssl.getAttribute("gmtls-enabled"))) {
                protocols.append("GMTLS");
            }
            if (Boolean.parseBoolean(gmssl.getAttribute("tls12-enabled"))) {
                protocols.append("+").append("TLSv1.2");
            }
            if (protocols.length() > 0 && protocols.charAt(0) == '+') {
                protocols.deleteCharAt(0);
            }
            connector.setSslEnabledProtocols(protocols.toString());
        }

        // Keystore and truststore providers have no direct setter here and go through the generic
        // property path.
        String keystoreProvider = gmssl.getAttribute("keystore-provider");
        if (StringUtils.isNotBlank(keystoreProvider)) {
            configureHttpListenerProperty("keystoreProvider", keystoreProvider, connector);
        }

        // Truststore settings are set on the connector. They fall back to the
        // javax.net.ssl.trustStore and trustStorePassword properties, and the type defaults to
        // JKS.
        String truststoreFile = translator.getTranslatedValue(gmssl.getAttribute("truststore-file"));
        if (StringUtils.isNotBlank(truststoreFile)) {
            connector.setTruststoreFile(truststoreFile);
        } else {
            String prop = System.getProperty("javax.net.ssl.trustStore");
            if (prop != null) {
                connector.setTruststoreFile(prop);
            }
        }

        String truststoreType = gmssl.getAttribute("truststore-type");
        if (StringUtils.isNotBlank(truststoreType)) {
            connector.setTruststoreType(truststoreType);
        } else {
            connector.setTruststoreType("JKS");
        }

        String truststorePass = gmssl.getAttribute("truststore-pass");
        if (StringUtils.isNotBlank(truststorePass)) {
            connector.setTruststorePass(truststorePass);
        } else {
            String prop = System.getProperty("javax.net.ssl.trustStorePassword");
            if (prop != null) {
                connector.setTruststorePass(prop);
            }
        }

        String truststoreProvider = gmssl.getAttribute("truststore-provider");
        if (StringUtils.isNotBlank(truststoreProvider)) {
            configureHttpListenerProperty("truststoreProvider", truststoreProvider, connector);
        }

        DomTemplate[] gmsslProperties = gmssl.getElements("property").toArray(new DomTemplate[0]);
        // A name outside these four logs a warning but is still applied in the loop below; the
        // warning does not skip it.
        List<String> legalAttributes = Arrays.asList(
            "keystorePass",
            "keystoreFile",
            "keyAlias",
            "keyPass"
        );
        if (gmsslProperties != null) {
            for (int i = 0; i < gmsslProperties.length; i++) {
                String propName = gmsslProperties[i].getAttribute("name");
                String propValue = translator.getTranslatedValue(gmsslProperties[i].getAttribute("value"));
                if (!legalAttributes.contains(propName)) {
                    _logger.log(Level.WARNING, String.format("Invalid gmssl property %s.", propName));
                }
                try {
                    if (!configureHttpListenerProperty(propName, propValue, connector) &&
                        _logger.isLoggable(Level.WARNING)) {
                        _logger.log(Level.WARNING, String.format("Invalid gmssl property %s.", propName));
                    }
                } catch (NumberFormatException nfe) {
                    if (_logger.isLoggable(Level.WARNING)) {
                        _logger.log(Level.WARNING, String.format("Invalid gmssl property %s.", propName));
                    }
                }
            }
        }
        // Certificate-level properties are applied to the connector as a whole, in certificate
        // order. When two certificates set the same name, the later one is applied last.
        for (DomTemplate certificate : certificates) {
            DomTemplate[] certificateProperties = certificate.getElements("property").toArray(new DomTemplate[0]);
            for (int i = 0; i < certificateProperties.length; i++) {
                String propName = certificateProperties[i].getAttribute("name");
                String propValue = translator.getTranslatedValue(certificateProperties[i].getAttribute("value"));
                try {
                    if (!configureHttpListenerProperty(propName, propValue, connector) &&
                        _logger.isLoggable(Level.WARNING)) {
                        _logger.log(Level.WARNING, String.format("Invalid gmssl property %s.", propName));
                    }
                } catch (NumberFormatException nfe) {
                    if (_logger.isLoggable(Level.WARNING)) {
                        _logger.log(Level.WARNING, String.format("Invalid gmssl property %s.", propName));
                    }
                }
            }
        }
    }

    /**
     * Configure the connector property
     */
    public void configureHttpListenerProperties(DomTemplate httpListener, BESCoyoteConnector connector) {

        // Each value is translated before it is applied, and a bad property only logs a warning.
        // An io-mode property used earlier for protocol selection is also passed to the connector
        // here.
        DomTemplate[] httpListenerProps = httpListener.getElements("property").toArray(new DomTemplate[0]);
        if (httpListenerProps != null) {
            for (int i = 0; i < httpListenerProps.length; i++) {
                String propName = httpListenerProps[i].getAttribute("name");
                String propValue = translator.getTranslatedValue(httpListenerProps[i].getAttribute("value"));

                try {
                    if (!configureHttpListenerProperty(propName, propValue, connector)) {
                        _logger.log(Level.WARNING, "Invalid http-listener property {0}.", propName);
                    }
                } catch (NumberFormatException nfe) {
                    _logger.log(Level.WARNING, "Invalid http-listener property {0}.", propName);
                }
            }
        }
    }

    /**
     * Hands the pair to the connector's generic setProperty and always returns true. The callers'
     * false branches are reached only if a subclass overrides this method.
     */
    protected boolean configureHttpListenerProperty(String propName, String propValue, BESCoyoteConnector connector) {
        connector.setProperty(propName, propValue);
        return true;
    }

    /**
     * Set redirectPort for connectors
     */
    private void setDefaultRedirectPort() {
        if (defaultRedirectPort != -1) {
            Connector[] connectors = _embedded.getConnectors();

            // Only connectors whose redirect port still reads -1 are changed, so explicit
            // redirect-port values are kept.
            for (int i = 0; i < connectors.length; i++) {
                if (connectors[i].getRedirectPort() == -1) {
                    connectors[i].setRedirectPort(defaultRedirectPort);
                }
            }
        }
    }

    /**
     * Creates the single engine, named com.talvazo.appserv, installs it as the service container
     * and gives it the shared class loader. The default realm is looked up here, before loadRealms
     * runs in init, and init sets it again afterwards.
     */
    protected Engine createEngine(DomTemplate serverBean) {
        String engineName = "com.talvazo.appserv";
        DomTemplate securityService = context.getConfigBean().getElement("security-service");
        Engine engine = _embedded.createEngine(_embedded.getRealm(securityService.getAttribute("default-realm")));
        engine.addLifecycleListener(new EngineConfig());
        _embedded.setContainer(engine);
        engine.setService(_embedded);
        engine.setParentClassLoader(context.getSharedClassLoader());
        ((DefaultEngine)engine).setName(engineName);

        DomTemplate hotdeployConfig = serverBean.getElement("hotdeploy-config");
        // The hotdeploy-config element must exist. With hot deploy enabled, check-interval must be
        // an integer string and becomes the engine's background processor delay.
        if (Boolean.parseBoolean(hotdeployConfig.getAttribute("enabled"))) {
            int checkInterval = Integer.parseInt(hotdeployConfig.getAttribute("check-interval"));
            engine.setBackgroundProcessorDelay(checkInterval);
        }
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST, "Creating Engine " + engineName);
        }

        return engine;
    }

    /**
     * Load realms
     * Step_1: Create Realm
     * Step_2: Set CredentialHandler and some properties
     * Step_3: Aggregate different realms
     */
    protected void loadRealms(DomTemplate securityService) {
        // Each top-level auth-realm is stored under its name. A realm that fails to load is stored
        // as null, because the two-argument loadRealm returns null on failure. Nested auth-realm
        // elements are not stored separately.
        if (securityService != null){
            List<DomTemplate> authRealms = securityService.getElements("auth-realm");
            if (authRealms != null) {
                for ( DomTemplate authRealm:  authRealms) {
                    _embedded.putIntoLoadedRealms(authRealm.getAttribute("name"), loadRealm(securityService, authRealm));
                }
            }
        }
    }

    /**
     * Load all Realms, including LockOutRealm
     */
    private Realm loadRealm(DomTemplate securityService, DomTemplate authRealm) {

        // With lock-enabled true, every top-level realm gets its own LockOutRealm wrapper, and
        // that wrapper is what gets returned and stored. failure-count and lock-out-time are
        // applied only when present and must be integers.
        LockOutRealm lockOutRealm = null;
        if (securityService.getAttribute("lock-enabled") != null &&
                Boolean.parseBoolean(securityService.getAttribute("lock-enabled"))) {
            lockOutRealm = new LockOutRealm();
            if (securityService.getAttribute("failure-count") != null) {
                lockOutRealm.setFailureCount(Integer.parseInt(securityService.getAttribute("failure-count")));
            }
            if (securityService.getAttribute("lock-out-time") != null) {
                lockOutRealm.setLockOutTime(Integer.parseInt(securityService.getAttribute("lock-out-time")));
            }
        }

        // The inner realm is built before the wrapper is returned. The one-argument loadRealm
        // rethrows its failures, and they end up here as a SEVERE log entry and a null result.
        try {
            if (lockOutRealm != null ) {
                addRealm(lockOutRealm, loadRealm(authRealm));
                return lockOutRealm;
            } else {
                return loadRealm(authRealm);
            }
        } catch (Exception ex) {
            _logger.log(Level.SEVERE, authRealm.getAttribute("name") + " loads fail!", ex);
            return null;
        }
    }

    //load one realm
    private Realm loadRealm(DomTemplate authRealm) {
        // Loads one realm class through the common class loader, then loads its nested auth-realm
        // children recursively and adds each one through addRealm. getElements must return a
        // non-null list here.
        Realm realm = null;
        try {
            realm = (Realm) getClassLoader().loadClass(authRealm.getAttribute("class-name")).newInstance();

            if (!authRealm.getElements("auth-realm").isEmpty()) {
                //continue deal with child
                List<DomTemplate> childRealms = authRealm.getElements("auth-realm");
                for( DomTemplate childRealm : childRealms) {
                    addRealm(realm, loadRealm(childRealm));
                }
            }

            if (realm != null) {
                // Attributes are copied first and realmProps last, so the translated pathname and
                // configFile replace any values of the same name. For JNDIRealm, connection-url is
                // copied as connectionURL without translation.
                BeanInspectUtils.transmitProperties(realm, authRealm);
                Map<String, String> realmProps = new HashMap<String, String>();
                realmProps.put("pathname", translator.getTranslatedValue(authRealm.getAttribute("pathname")));
                realmProps.put("configFile", translator.getTranslatedValue(authRealm.getAttribute("config-file")));
                if (realm instanceof JNDIRealm) {
                    realmProps.put("connectionURL", authRealm.getAttribute("connection-url"));
                }

                if (realm instanceof JNDIRealm ||
                        realm instanceof DataSourceRealm || realm instanceof MemoryRealm) {
                    // These four realm types require a credential-handler element; without one
                    // this throws and the realm is not used.
                    CredentialHandler handler = (CredentialHandler) getClassLoader().loadClass(
                            authRealm.getElement("credential-handler").getAttribute("class-name")).newInstance();
                    // The credential-handler element's attributes become handler properties before
                    // the handler is installed on the realm.
                    BeanInspectUtils.transmitProperties(handler, authRealm.getElement("credential-handler"));
                    realm.setCredentialHandler(handler);
                }
                BeanInspectUtils.transmitProperties(realm, realmProps);
            }
        } catch (Exception ex) {
            _logger.log(Level.SEVERE, authRealm.getAttribute("class-name") + " loads fail!", ex);
            throw new RuntimeException(ex);
        }
        return realm;
    }

    /**
     * (1)Create host Access log
     * Summary configration of AccessLogValve
     * (2) property is from virtual-server
     * (3)trigger property is accessLogEnabled for
     * configuration
     */
    protected AccessLogValve loadHostAccessLog(DomTemplate acessLogBean, DomTemplate virtualServer) {

        // Builds an access log valve from the access-log element, then overlays virtual-server
        // properties whose names start with accessLog. The rest of each name, passed through
        // StringUtils.lowerCaseFirst, becomes the property name; for accessLogDirectory that rest
        // is Directory. Blank values and accessLogEnabled=inherit are skipped.
        AccessLogValve valve = new AccessLogValve();
        // bean properties
        BeanInspectUtils.transmitProperties(valve, acessLogBean);
        // extra properties
        Map<String, String> accessLogProps = new HashMap<String, String>();
        for ( DomTemplate property : virtualServer.getElements("property")) {
            if (property.getAttribute("name").startsWith("accessLog")) {
                String value = translator.getTranslatedValue(property.getAttribute("value"));
                if ("accessLogEnabled".equals(property.getAttribute("name")) && "inherit".equals(value)) {
                    continue;
                }
                if (StringUtils.isBlank(value)) {
                    continue;
                }
                accessLogProps.put(StringUtils.lowerCaseFirst(property.getAttribute("name").substring("accessLog".length())),
                        value);
            }
        }
        BeanInspectUtils.transmitProperties(valve, accessLogProps);

        // Time-based rotation settings are read only when rotation-enabled-by-time is true. A
        // blank span or start time leaves the valve's own value.
        boolean rotatableByTime =
            Boolean.parseBoolean(acessLogBean.getAttribute("rotation-enabled-by-time"));
        valve.setRotatableByTime(rotatableByTime);
        if (rotatableByTime) {
            String rotationTimeSpan = acessLogBean.getAttribute("rotation-time-span");
            if (StringUtils.isNotBlank(rotationTimeSpan)) {
                valve.setRotationTimeSpan(rotationTimeSpan);
            }

            String rotationStartTime = acessLogBean.getAttribute("rotation-start-time");
            if (StringUtils.isNotBlank(rotationStartTime)) {
                valve.setRotationStartTime(rotationStartTime);
            }
        }

        String maxHistroyFilesVal = acessLogBean.getAttribute("max-history-files");
        // Defaults to 10. A missing, empty, non-numeric, zero or negative value yields 10: "0"
        // gives 10, "abc" gives 10, and "5" gives 5.
        int maxHistroyFiles = 10;
        if (maxHistroyFilesVal != null && !"".equals(maxHistroyFilesVal)) {
            try {
                maxHistroyFiles = Integer.parseInt(maxHistroyFilesVal);
                if (maxHistroyFiles <= 0) {
                    maxHistroyFiles = 10;
                }
            } catch (NumberFormatException e) {
                // ignore e, use default value instead
            }
        }
        valve.setMaxHistoryFiles(maxHistroyFiles);

        boolean rotationEnabledBySize =
            Boolean.parseBoolean(acessLogBean.getAttribute("rotation-enabled-by-size"));
        valve.setRotatableBySize(rotationEnabledBySize);
        if (rotationEnabledBySize) {
            String rotationSizeVal = acessLogBean.getAttribute("rotation-size");
            // Same rules with a default of 10485760 (10 × 1024 × 1024), applied only when
            // size-based rotation is on.
            int rotationSize = 10485760;
            if (rotationSizeVal != null && !"".equals(rotationSizeVal)) {
                try {
                    rotationSize = Integer.parseInt(rotationSizeVal);
                    if (rotationSize <= 0) {
                        rotationSize = 10485760;
                    }
                } catch (NumberFormatException e) {
                    // ignore e, use default value instead
                }
            }
            valve.setRotationSize(rotationSize);
        }
        // Set last, so the format attribute replaces any pattern copied in earlier.
        valve.setPattern(acessLogBean.getAttribute("format"));
        return valve;
    }

    /**
     * Transform vs to VirtualHost
     */
    protected void createHosts(DomTemplate httpService, DomTemplate securityService, boolean globalAccessLoggingEnabled,
        DomTemplate serverBean) {
        // init passes the web-container element here. One host is created per virtual-server
        // child, in document order.
        DomTemplate[] vses = httpService.getElements("virtual-server").toArray(new DomTemplate[0]);
        for (int j = 0; j < vses.length; j++) {
            createHost(httpService, securityService, vses[j], globalAccessLoggingEnabled, serverBean);
        }
    }


    /**
     * Transform virtual-server to VirtualHost
     * 1.get host
     * 2.set docRoot
     * 3.set hostvalve
     * 4.set Listener(hotdeploy)
     * 5.add it to engine
     */
    protected VirtualHost createHost(DomTemplate webcontainer, DomTemplate securityService, DomTemplate vse,
        boolean globalAccessLoggingEnabled, DomTemplate serverBean) {

        // Hosts attach to the engine installed by createEngine, so createEngine must have run
        // first.
        Engine engine = _embedded.getContainer();
        String docroot = translator.getTranslatedValue(vse.getAttribute("app-base"));

        // A relative app-base is resolved against the instance root, e.g. apps becomes
        // <instanceRoot>/apps, so createVS always receives an absolute path.
        if (!new File(docroot).isAbsolute()) {
            docroot = new File(System.getProperty("com.talvazo.instanceRoot"), docroot).getAbsolutePath();
        }
        String vs_id = vse.getAttribute("name");
        VirtualHost vs = createVS(vs_id, vse, docroot, null);

        // accesslogvalve
        boolean accessLoggingEnabled = isAccessLoggingEnabled(vse, globalAccessLoggingEnabled);
        if (accessLoggingEnabled) {
            AccessLogValve accessLogValve =
                loadHostAccessLog(webcontainer.getElement("http-service").getElement("access-log"), vse);
            accessLogValve.setEnabled(true);
            vs.addValve(accessLogValve);
        }

        configureHost(vs, vse, webcontainer, securityService, serverBean.getElement("hotdeploy-config"),
            globalAccessLoggingEnabled);
        // The host is configured before it is added to the engine. Its parent class loader is the
        // context's shared loader, as for the engine.
        engine.addChild(vs);
        vs.setParent(engine);
        vs.setParentClassLoader(context.getSharedClassLoader());
        return vs;
    }

    /**
     * host:
     * 1.aliases
     * 2.hotdelloy
     */
    protected void configureHost(VirtualHost vs, DomTemplate vsBean, DomTemplate webcontainer, DomTemplate securityService,
        DomTemplate hotdeployConfig, boolean globalAccessLoggingEnabled) {

        // Hot deploy applies only when it is enabled and this host's name is in the
        // comma-separated virtual-server list; "server,admin" covers a host named server. Such a
        // host gets a HostConfig listener, auto-deploy on, and its appBase replaced by the
        // translated hot-deploy directory. BESHostConfig is added to every host.
        vs.configureAliases();

        Set<String> virtualServers = StringUtils.parseStringSet(hotdeployConfig.getAttribute("virtual-server"), ",");
        if (Boolean.parseBoolean(hotdeployConfig.getAttribute("enabled")) &&
            virtualServers.contains(vsBean.getAttribute("name"))) {
             LifecycleListener listener = loadListener("com.talvazo.enterprise.webtier.startup.HostConfig");
             ((HostConfig)listener).setStatusFileCreatable(Boolean.parseBoolean(hotdeployConfig.getAttribute("status-file-creatable")));
             vs.addLifecycleListener(listener);
             vs.setAutoDeploy(true);
             vs.setAppBase(translator.getTranslatedValue(hotdeployConfig.getAttribute("directory")));
        }
        vs.addLifecycleListener(loadListener("com.talvazo.enterprise.webtier.startup.BESHostConfig"));

        String listeners = vsBean.getAttribute("http-listeners");
        if (listeners == null) {
             return;
        }

        // split does no trimming, so "a, b" yields "a" and " b".
        vs.setHttpListeners(listeners.split(","));
    }

    /**
     * Deletes every entry under <instanceRoot>/work/<engineName> whose name is not a configured
     * virtual-server name. With only server configured, entries server and old leave server in
     * place and remove old. A missing work directory or a null listing does nothing.
     */
    protected void cleanWorkDir(DomTemplate httpService, String engineName) {
        List<DomTemplate> vss = httpService.getElements("virtual-server");

        List<String> vsNames = new LinkedList<String>();
        if (vss != null) {
            for ( DomTemplate vs : vss) {
                vsNames.add(vs.getAttribute("name"));
            }
        }

        File workDir = new File(System.getProperty(INSTANCE_ROOT_PROPERTY) +
            File.separator + "work" + File.separator + engineName);
        if (workDir.exists()) {
            String[] childs = workDir.list();
            if (childs != null) {
                for (String child : childs) {
                    if (!vsNames.contains(child)) {
                        FileUtils.whack(new File(workDir, child));
                    }
                }
            }
        }
    }

    /**
     * The first property named accessLogEnabled decides. inherit returns the global flag; any
     * other non-blank value goes through parseBoolean, so only true (in any case) enables logging.
     * A blank value, or no such property at all, returns true whatever the global flag is.
     */
    protected boolean isAccessLoggingEnabled(DomTemplate vsBean, boolean globalAccessLoggingEnabled) {
        for (DomTemplate property : vsBean.getElements("property")) {
            if (!property.getAttribute("name").equals("accessLogEnabled"))
            continue;
            String value = property.getAttribute("value");
            if (StringUtils.isBlank(value)) {
                break;
            }
            String accessLoggingEnabled = value;
            if (accessLoggingEnabled.equals("inherit")) {
                return globalAccessLoggingEnabled;
            }
            return Boolean.parseBoolean(accessLoggingEnabled);
        }
        return true;
    }

    /**
     * A docroot that does not exist is fatal only when there is no default web module; with one,
     * it only logs a warning. A null docroot without a default module also throws. Messages come
     * from the logger's resource bundle, and every normal return is true.
     */
    protected boolean validateDocroot(String docroot, String vs_id, String defaultWebModule) {
        if (docroot != null) {
            boolean isValid = new File(docroot).exists();
            if (!isValid && defaultWebModule == null) {
                String msg = _logger.getResourceBundle().getString("pewebcontainer.virtual_server.invalid_docroot");

                msg = MessageFormat.format(msg, new Object[] { vs_id, docroot });
                throw new IllegalArgumentException(msg);
            }
            if (!isValid) {
                _logger.log(Level.WARNING, "virtual-server " + vs_id + " has an invalid docroot: " + docroot);
            }
        } else if (defaultWebModule == null) {
            String msg = _logger.getResourceBundle().getString("pewebcontainer.virtual_server.missing_docroot");
            msg = MessageFormat.format(msg, new Object[] { vs_id });
            throw new IllegalArgumentException(msg);
        }
        return true;
    }

    private void configureKeepAlive(BESCoyoteConnector connector, DomTemplate keepAlive) {
        if (keepAlive == null) {
            return;
        }
        // Blank values leave the connector's defaults. Present values must be integer strings;
        // otherwise NumberFormatException is thrown.
        String timeoutInSeconds = keepAlive.getAttribute("keep-alive-timeout");
        String maxConnections = keepAlive.getAttribute("max-keep-alive-requests");
        if (!StringUtils.isBlank(timeoutInSeconds)) {
            // webtier use keep-alive-timeot in milliseends, our config
            // file uses seconds
            connector.setKeepAliveTimeout(Integer.parseInt(timeoutInSeconds) * 1000);
        }
        if (!StringUtils.isBlank(maxConnections)) {
            connector.setMaxKeepAliveRequests(Integer.parseInt(maxConnections));
        }
    }

    private void configureHttpProtocol(BESCoyoteConnector connector, DomTemplate httpProtocol) {
        if (httpProtocol == null) {
            return;
        }
        // Most attributes are applied only when non-blank. uri-encoding and the compression,
        // upload-timeout, user-agent and keep-alive-header attributes below are applied whenever
        // present, even if empty.
        if (!StringUtils.isBlank(httpProtocol.getAttribute("allow-trace"))) {
            connector.setAllowTrace(Boolean.parseBoolean(httpProtocol.getAttribute("allow-trace")));
        }
        if (!StringUtils.isBlank(httpProtocol.getAttribute("async-timeout"))) {
            connector.setAsyncTimeout(Long.parseLong(httpProtocol.getAttribute("async-timeout")));
        }
        if (!StringUtils.isBlank(httpProtocol.getAttribute("dns-lookup-enabled"))) {
            connector.setEnableLookups(Boolean.parseBoolean(httpProtocol.getAttribute("dns-lookup-enabled")));
        }
        if (!StringUtils.isBlank(httpProtocol.getAttribute("max-parameter-count"))) {
            connector.setMaxParameterCount(Integer.parseInt(httpProtocol.getAttribute("max-parameter-count")));
        }
        if (!StringUtils.isBlank(httpProtocol.getAttribute("max-post-size"))) {
            connector.setMaxPostSize(Integer.parseInt(httpProtocol.getAttribute("max-post-size")));
        }
        if (!StringUtils.isBlank(httpProtocol.getAttribute("xpowered-by"))) {
            connector.setXpoweredBy(Boolean.parseBoolean(httpProtocol.getAttribute("xpowered-by")));
        }
        if (httpProtocol.getAttribute("uri-encoding") != null) {
            connector.setURIEncoding(httpProtocol.getAttribute("uri-encoding"));
        }
        if (!StringUtils.isBlank(httpProtocol.getAttribute("request-character-encoding"))) {
            connector.setDefaultRequestCharacterEncoding(
                    String.valueOf(httpProtocol.getAttribute("request-character-encoding")));
        }
        if (!StringUtils.isBlank(httpProtocol.getAttribute("response-character-encoding"))) {
            connector.setDefaultResponseCharacterEncoding(
                    String.valueOf(httpProtocol.getAttribute("response-character-encoding")));
        }
        if (!StringUtils.isBlank(httpProtocol.getAttribute("not-allow-http-methods"))) {
            connector.setNotAllowHttpMethods(String.valueOf(httpProtocol.getAttribute("not-allow-http-methods")));
        }

        // Property children run after the attributes above, so requestCharacterEncoding and
        // responseCharacterEncoding override the matching attributes. maxPartCount and
        // maxPartHeaderSize must be integers, and their values are not translated.
        DomTemplate[] httProtocolProps = httpProtocol.getElements("property").toArray(new DomTemplate[0]);
        if (httProtocolProps != null) {
            for ( DomTemplate property: httProtocolProps) {
                if ("useBodyEncodingForURI".equals(property.getAttribute("name"))) {
                    connector.setUseBodyEncodingForURI(Boolean.parseBoolean(property.getAttribute("value")));
                }
                if ("requestCharacterEncoding".equals(property.getAttribute("name"))) {
                    connector.setDefaultRequestCharacterEncoding(property.getAttribute("value"));
                }
                if ("responseCharacterEncoding".equals(property.getAttribute("name"))) {
                    connector.setDefaultResponseCharacterEncoding(property.getAttribute("value"));
                }
                if ("maxPartCount".equals(property.getAttribute("name"))) {
                    connector.setMaxPartCount(Integer.parseInt(property.getAttribute("value")));
                }
                if ("maxPartHeaderSize".equals(property.getAttribute("name"))) {
                    connector.setMaxPartHeaderSize(Integer.parseInt(property.getAttribute("value")));
                }
            }
        }

        if (httpProtocol.getAttribute("compressible-mime-type") != null) {
            connector.setCompressibleMimeType(httpProtocol.getAttribute("compressible-mime-type"));
        }
        if (httpProtocol.getAttribute("compression") != null) {
            connector.setCompression(httpProtocol.getAttribute("compression"));
        }
        if (httpProtocol.getAttribute("compression-min-size") != null) {
            connector.setCompressionMinSize(httpProtocol.getAttribute("compression-min-size"));
        }
        if (httpProtocol.getAttribute("no-compression-user-agents") != null) {
            connector.setNoCompressionUserAgents(httpProtocol.getAttribute("no-compression-user-agents"));
        }
        if (httpProtocol.getAttribute("connection-upload-timeout") != null) {
            connector.setConnectionUploadTimeout(httpProtocol.getAttribute("connection-upload-timeout"));
        }
        if (httpProtocol.getAttribute("disable-upload-timeout") != null) {
            connector.setDisableUploadTimeout(httpProtocol.getAttribute("disable-upload-timeout"));
        }
        if (httpProtocol.getAttribute("restricted-user-agents") != null) {
            connector.setRestrictedUserAgents(httpProtocol.getAttribute("restricted-user-agents"));
        }
        if (httpProtocol.getAttribute("use-keep-alive-response-header") != null) {
            connector.setUseKeepAliveResponseHeader(httpProtocol.getAttribute("use-keep-alive-response-header"));
        }
    }

    /**
     * Instantiates the configured upgrade protocol class. On any Throwable it logs and returns,
     * leaving the connector without HTTP/2. Properties come from the http2-protocol element,
     * including the keep-alive-timeout written there by configureConnector.
     */
    private void configureHttp2Protocol(BESCoyoteConnector connector, DomTemplate http2Protocol) {
        UpgradeProtocol upgradeProtocol = null;

        String className = http2Protocol.getAttribute("class-name");
        try {
            Class clazz = Class.forName(className);
            upgradeProtocol = (UpgradeProtocol) clazz.newInstance();
        } catch (Throwable ex) {
            _logger.log(Level.SEVERE, ex.getMessage() + ":" + className, ex);
            return;
        }

        BeanInspectUtils.transmitProperties(upgradeProtocol, http2Protocol);
        connector.addUpgradeProtocol(upgradeProtocol);
    }

    /**
     * Adds a connector to the embedded service.
     */
    public synchronized void addConnector(Connector connector) {
        _embedded.addConnector(connector);
    }

    /**
     * Native TLS/IO mode derived from the listeners. The string from getName is what a
     * NativeLifecycleListener receives through setSSLEngine.
     */
    enum NativeListenerEngine {
        NONE("none"),
        ON("on"),
        KAE("kae");

        private String name;

        NativeListenerEngine(String name){
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
