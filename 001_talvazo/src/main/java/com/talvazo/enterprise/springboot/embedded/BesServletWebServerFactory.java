package com.talvazo.enterprise.springboot.embedded;

import com.talvazo.enterprise.server.autoconfig.BesThreadPool;
import com.talvazo.enterprise.server.autoconfig.BesThreadPoolGroup;
import com.talvazo.enterprise.springboot.autoconfigure.BesApplication;
import com.talvazo.enterprise.springboot.util.ClassPreventUtil;
import com.talvazo.enterprise.web.BESCoyoteConnector;
import com.talvazo.enterprise.web.CustomizeConnectorThreadPoolGroup;
import com.talvazo.enterprise.web.Embedded;
import com.talvazo.enterprise.webtier.connector.Connector;
import com.talvazo.enterprise.webtier.core.DefaultContext;
import com.talvazo.enterprise.webtier.core.SelfTuningWorkThreadExecutor;
import com.talvazo.enterprise.webtier.core.WorkThreadExecutor;
import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Service;
import org.apache.catalina.Valve;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.core.StandardThreadExecutor;
import org.apache.catalina.core.StandardVirtualThreadExecutor;
import org.apache.catalina.deploy.NamingResourcesImpl;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.coyote.ProtocolHandler;
import org.apache.coyote.http11.AbstractHttp11Protocol;
import org.apache.coyote.http2.Http2Protocol;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.apache.tomcat.util.http.Rfc6265CookieProcessor;
import org.apache.tomcat.util.modeler.Registry;
import org.apache.tomcat.util.compat.JreCompat;
import org.apache.tomcat.util.scan.StandardJarScanFilter;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.ServletContainerInitializer;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.boot.web.embedded.tomcat.TomcatEmbeddedWebappClassLoader;
import org.springframework.boot.ssl.SslBundle;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.server.WebServerException;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.boot.web.servlet.server.AbstractServletWebServerFactory;
import org.springframework.boot.web.servlet.server.CookieSameSiteSupplier;
import org.springframework.boot.web.servlet.server.Session;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * {@link AbstractServletWebServerFactory} that creates a {@link BesWebServer}: the server is built by
 * {@link Embedded} from {@code server.config}; Spring Boot's port and address go onto its first http
 * listener, the customizers run over what the configuration built, and the application's servlet
 * context is added to the default virtual server.
 */
public class BesServletWebServerFactory extends AbstractServletWebServerFactory
        implements ConfigurableBesWebServerFactory, ResourceLoaderAware {

    private static final Log logger = LogFactory.getLog(BesServletWebServerFactory.class);

    private static final Set<Class<?>> NO_CLASSES = Collections.emptySet();

    private File baseDirectory;

    private int backgroundProcessorDelay = -1;

    private final List<Valve> engineValves = new ArrayList<>();

    private final List<LifecycleListener> serverLifecycleListeners = new ArrayList<>();

    private final List<BesConnectorCustomizer> besConnectorCustomizers = new ArrayList<>();

    private final List<BesContextCustomizer> besContextCustomizers = new ArrayList<>();

    private final List<BesProtocolHandlerCustomizer<?>> besProtocolHandlerCustomizers = new ArrayList<>();

    private final List<BesExecutorCustomizer> besExecutorCustomizers = new ArrayList<>();

    private final List<BesVirtualServerCustomizer> virtualServerCustomizers = new ArrayList<>();

    private final List<BesJdbcResourceCustomizer> jdbcResourceCustomizers = new ArrayList<>();

    private final Map<String, BesThreadPoolGroup> threadPoolGroups = new LinkedHashMap<>();

    private final List<BesThreadPool> threadPools = new ArrayList<>();

    private final Set<String> tldSkipPatterns = new LinkedHashSet<>();

    private Charset uriEncoding;

    private String protocol;

    /**
     * Off unless asked: Tomcat's MBean registry, once disabled, stays disabled for the whole JVM, including
     * any other server in it.
     */
    private boolean disableMBeanRegistry = false;

    private Boolean selfTuning;

    private Boolean virtualThread;

    private Boolean sslEnabled;

    private Boolean gmsslEnabled;

    private String gmCertType;

    private Boolean registerBesDefaultServlet;

    private Boolean useNaming;

    private Boolean classPathCheck;

    private Boolean loadClassLocally;

    private Boolean sharedContainer;

    private List<BesApplication> modules = new ArrayList<>();

    private Integer storeLicInfoInterval;

    private ResourceLoader resourceLoader;

    public BesServletWebServerFactory() {
    }

    public BesServletWebServerFactory(int port) {
        super(port);
    }

    @Override
    public WebServer getWebServer(ServletContextInitializer... initializers) {
        if (this.disableMBeanRegistry) {
            Registry.disableRegistry();
        }
        Embedded bes = new Embedded();
        File baseDir = (this.baseDirectory != null) ? this.baseDirectory : createTempDir("bes");
        bes.setBaseDir(baseDir.getAbsolutePath());
        bes.getServer();
        if (this.protocol != null) {
            applyProtocol(bes);
        }
        this.serverLifecycleListeners.forEach(bes.getServer()::addLifecycleListener);
        org.apache.catalina.connector.Connector[] connectors = bes.getService().findConnectors();
        if (connectors.length == 0) {
            throw new WebServerException("No enabled http-listener in server.config", null);
        }
        applyPortAndAddress(connectors[0]);
        if (Ssl.isEnabled(getSsl())) {
            customizeSsl(connectors[0]);
        }
        if (getHttp2() != null && getHttp2().isEnabled()) {
            connectors[0].addUpgradeProtocol(new Http2Protocol());
        }
        for (org.apache.catalina.connector.Connector connector : connectors) {
            customizeConnector((Connector) connector);
        }
        Engine engine = bes.getEngine();
        this.engineValves.forEach(engine.getPipeline()::addValve);
        if (this.backgroundProcessorDelay >= 0) {
            engine.setBackgroundProcessorDelay(this.backgroundProcessorDelay);
        }
        Host host = getDefaultHost(engine, (Connector) connectors[0]);
        this.virtualServerCustomizers.forEach(customizer -> customizer.customize(host));
        customizeJdbcResource(bes.getServer().getGlobalNamingResources());
        CustomizeConnectorThreadPoolGroup.customize(bes, this.threadPoolGroups, this.threadPools,
                !this.threadPoolGroups.isEmpty());
        prepareContext(host, initializers);
        for (BesApplication module : this.modules) {
            if (module.isEnabled() && StringUtils.hasText(module.getLocation())) {
                bes.addWebapp(host, module.getContextRoot(), new File(module.getLocation()).getAbsolutePath());
            }
        }
        if (Boolean.TRUE.equals(this.classPathCheck)) {
            try {
                ClassPreventUtil.check();
            }
            catch (Exception ex) {
                throw new WebServerException("Class path check failed", ex);
            }
        }
        BesWebServer webServer = getBesWebServer(bes);
        if (this.storeLicInfoInterval != null && this.storeLicInfoInterval > 0) {
            webServer.addLifecycle(new StoreLicLifecycle(baseDir, this.storeLicInfoInterval));
        }
        return webServer;
    }

    /**
     * Boot's port and address replace those of the listener; a negative port leaves it unstarted.
     */
    protected void applyPortAndAddress(org.apache.catalina.connector.Connector connector) {
        String configuredPort = "-" + connector.getPort();
        connector.setPort(Math.max(getPort(), 0));
        // the listener's pool is named after the port of server.config (httpWorkerThread-8080)
        if (connector.getProtocolHandler().getExecutor() instanceof WorkThreadExecutor executor
                && executor.getName().endsWith(configuredPort)) {
            String name = executor.getName();
            executor.setName(name.substring(0, name.length() - configuredPort.length() + 1) + connector.getPort());
            executor.setNamePrefix(executor.getName() + "-");
        }
        if (getAddress() != null) {
            connector.setProperty("address", getAddress().getHostAddress());
        }
    }

    /**
     * Boot's {@code server.ssl} (or its bundle) makes the listener HTTPS: it replaces the listener's
     * default SSL host config.
     */
    protected void customizeSsl(org.apache.catalina.connector.Connector connector) {
        SslBundle bundle = getSslBundle();
        AbstractHttp11Protocol<?> protocol = (AbstractHttp11Protocol<?>) connector.getProtocolHandler();
        connector.setScheme("https");
        connector.setSecure(true);
        protocol.setSSLEnabled(true);
        SSLHostConfig config = new SSLHostConfig();
        config.setHostName(protocol.getDefaultSSLHostConfigName());
        config.setSslProtocol(bundle.getProtocol());
        Ssl.ClientAuth clientAuth = getSsl().getClientAuth();
        config.setCertificateVerification((clientAuth == Ssl.ClientAuth.NEED) ? "required"
                : (clientAuth == Ssl.ClientAuth.WANT) ? "optional" : "none");
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(config, SSLHostConfigCertificate.Type.UNDEFINED);
        certificate.setCertificateKeystore(bundle.getStores().getKeyStore());
        String keystorePassword = bundle.getStores().getKeyStorePassword();
        certificate.setCertificateKeystorePassword((keystorePassword != null) ? keystorePassword : "");
        if (bundle.getKey().getPassword() != null) {
            certificate.setCertificateKeyPassword(bundle.getKey().getPassword());
        }
        if (bundle.getKey().getAlias() != null) {
            certificate.setCertificateKeyAlias(bundle.getKey().getAlias());
        }
        config.addCertificate(certificate);
        if (bundle.getStores().getTrustStore() != null) {
            config.setTrustStore(bundle.getStores().getTrustStore());
        }
        if (bundle.getOptions().getCiphers() != null) {
            config.setCiphers(StringUtils.arrayToCommaDelimitedString(bundle.getOptions().getCiphers()));
        }
        if (bundle.getOptions().getEnabledProtocols() != null) {
            config.setProtocols(StringUtils.arrayToCommaDelimitedString(bundle.getOptions().getEnabledProtocols()));
        }
        protocol.addSslHostConfig(config, true);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void customizeConnector(Connector connector) {
        if (this.uriEncoding != null) {
            connector.setURIEncoding(this.uriEncoding.name());
        }
        if (StringUtils.hasText(getServerHeader())) {
            connector.setProperty("server", getServerHeader());
        }
        this.besConnectorCustomizers.forEach(customizer -> customizer.customize(connector));
        chooseExecutor(connector);
        ProtocolHandler handler = connector.getProtocolHandler();
        for (BesProtocolHandlerCustomizer customizer : this.besProtocolHandlerCustomizers) {
            try {
                customizer.customize(handler);
            }
            catch (ClassCastException ex) {
                // a customizer for another protocol handler type
            }
        }
        if (handler.getExecutor() instanceof StandardThreadExecutor executor) {
            this.besExecutorCustomizers.forEach(customizer -> customizer.customize(executor));
        }
    }

    /**
     * Listeners not on the protocol that io-mode chose are built again on it, with their own and their protocol
     * handler's settings.
     */
    private void applyProtocol(Embedded bes) {
        Service service = bes.getService();
        for (org.apache.catalina.connector.Connector listener : service.findConnectors()) {
            service.removeConnector(listener);
            org.apache.catalina.connector.Connector connector = listener;
            if (!this.protocol.equals(listener.getProtocolHandlerClassName())) {
                BESCoyoteConnector rebuilt = new BESCoyoteConnector(this.protocol);
                copyProperties(listener, rebuilt);
                copyProperties(listener.getProtocolHandler(), rebuilt.getProtocolHandler());
                Arrays.stream(listener.findSslHostConfigs()).forEach(rebuilt::addSslHostConfig);
                Arrays.stream(listener.findUpgradeProtocols()).forEach(rebuilt::addUpgradeProtocol);
                bes.getConnectorMap().put(rebuilt.getName(), rebuilt);
                connector = rebuilt;
            }
            service.addConnector(connector);
        }
    }

    /**
     * server.bes.virtual-thread (on Java 21 and later) and server.bes.self-tuning choose the listener's executor,
     * as the thread-pool attributes of the same names do in server.config.
     */
    private void chooseExecutor(Connector connector) {
        ProtocolHandler handler = connector.getProtocolHandler();
        if (!(handler.getExecutor() instanceof WorkThreadExecutor pool)) {
            return;
        }
        org.apache.catalina.Executor executor;
        if (Boolean.TRUE.equals(this.virtualThread) && JreCompat.isJre21Available()) {
            executor = new StandardVirtualThreadExecutor();
        }
        else if (Boolean.TRUE.equals(this.selfTuning) && !(pool instanceof SelfTuningWorkThreadExecutor)) {
            executor = new SelfTuningWorkThreadExecutor();
        }
        else {
            return;
        }
        copyProperties(pool, executor);
        connector.getService().removeExecutor(pool);
        connector.getService().addExecutor(executor);
        handler.setExecutor(executor);
    }

    private static void copyProperties(Object from, Object to) {
        BeanWrapper source = new BeanWrapperImpl(from);
        BeanWrapper target = new BeanWrapperImpl(to);
        for (PropertyDescriptor property : source.getPropertyDescriptors()) {
            String name = property.getName();
            // reading the utility executor would make the endpoint create one
            if (source.isReadableProperty(name) && target.isWritableProperty(name) && !"utilityExecutor".equals(name)) {
                try {
                    target.setPropertyValue(name, source.getPropertyValue(name));
                }
                catch (RuntimeException ex) {
                    // a setting the other class does not take
                }
            }
        }
    }

    /**
     * The virtual server the application runs on: the first listener's default virtual server, else the
     * engine's default host, else the first one. It becomes the engine's default host if there is none.
     */
    protected Host getDefaultHost(Engine engine, Connector connector) {
        String name = (connector.getDefaultVirtualServer() != null) ? connector.getDefaultVirtualServer()
                : engine.getDefaultHost();
        Container host = (name != null) ? engine.findChild(name) : null;
        if (host == null && engine.findChildren().length > 0) {
            host = engine.findChildren()[0];
        }
        if (host == null) {
            throw new WebServerException("No virtual-server in server.config", null);
        }
        if (engine.getDefaultHost() == null) {
            engine.setDefaultHost(host.getName());
        }
        return (Host) host;
    }

    protected void prepareContext(Host host, ServletContextInitializer[] initializers) {
        File documentRoot = getValidDocumentRoot();
        BesEmbeddedContext context = new BesEmbeddedContext();
        WebResourceRoot resourceRoot = new StandardRoot(context);
        context.setResources(resourceRoot);
        context.setName(getContextPath());
        context.setDisplayName(getDisplayName());
        context.setPath(getContextPath());
        File docBase = (documentRoot != null) ? documentRoot : createTempDir("bes-docbase");
        context.setDocBase(docBase.getAbsolutePath());
        context.addLifecycleListener(new Tomcat.FixContextListener());
        ClassLoader parentClassLoader = (this.resourceLoader != null) ? this.resourceLoader.getClassLoader()
                : ClassUtils.getDefaultClassLoader();
        context.setParentClassLoader(parentClassLoader);
        getLocaleCharsetMappings().forEach(
                (locale, charset) -> context.addLocaleEncodingMappingParameter(locale.toString(), charset.toString()));
        WebappLoader loader = new WebappLoader();
        loader.setLoaderInstance(new TomcatEmbeddedWebappClassLoader(parentClassLoader));
        loader.setDelegate(!Boolean.TRUE.equals(this.loadClassLocally));
        context.setLoader(loader);
        if (!this.tldSkipPatterns.isEmpty()) {
            StandardJarScanFilter filter = new StandardJarScanFilter();
            filter.setTldSkip(StringUtils.collectionToCommaDelimitedString(this.tldSkipPatterns));
            context.getJarScanner().setJarScanFilter(filter);
        }
        if (isRegisterDefaultServlet() || Boolean.TRUE.equals(this.registerBesDefaultServlet)) {
            addDefaultServlet(context);
        }
        host.addChild(context);
        configureContext(context, mergeInitializers(initializers));
    }

    private void addDefaultServlet(Context context) {
        org.apache.catalina.Wrapper defaultServlet = context.createWrapper();
        defaultServlet.setName("default");
        defaultServlet.setServletClass(DefaultServlet.class.getName());
        defaultServlet.addInitParameter("debug", "0");
        defaultServlet.addInitParameter("listings", "false");
        defaultServlet.setLoadOnStartup(1);
        defaultServlet.setOverridable(true);
        context.addChild(defaultServlet);
        context.addServletMappingDecoded("/", "default");
    }

    protected void configureContext(BesEmbeddedContext context, ServletContextInitializer[] initializers) {
        BesStarter starter = new BesStarter(initializers);
        context.setStarter(starter);
        context.addServletContainerInitializer(starter, NO_CLASSES);
        for (org.springframework.boot.web.server.ErrorPage errorPage : getErrorPages()) {
            ErrorPage page = new ErrorPage();
            page.setLocation(errorPage.getPath());
            page.setErrorCode(errorPage.getStatusCode());
            page.setExceptionType(errorPage.getExceptionName());
            context.addErrorPage(page);
        }
        getMimeMappings().forEach(mapping -> context.addMimeMapping(mapping.getExtension(), mapping.getMimeType()));
        if (getSession().getTimeout() != null) {
            long minutes = getSession().getTimeout().toMinutes();
            context.setSessionTimeout((int) (getSession().getTimeout().isNegative() ? 0 : Math.max(minutes, 1)));
        }
        configureCookieProcessor(context);
        new DisableReferenceClearingContextCustomizer().customize(context);
        getWebListenerClassNames().forEach(context::addApplicationListener);
        this.besContextCustomizers.forEach(customizer -> customizer.customize(context));
    }

    private void configureCookieProcessor(Context context) {
        Session.Cookie.SameSite sessionSameSite = getSession().getCookie().getSameSite();
        List<CookieSameSiteSupplier> suppliers = new ArrayList<>();
        if (sessionSameSite != null) {
            suppliers.add(CookieSameSiteSupplier.of(sessionSameSite)
                    .whenHasName(() -> context.getSessionCookieName() != null ? context.getSessionCookieName()
                            : "JSESSIONID"));
        }
        suppliers.addAll(getCookieSameSiteSuppliers());
        if (!suppliers.isEmpty()) {
            context.setCookieProcessor(new SuppliedSameSiteCookieProcessor(suppliers));
        }
    }

    /**
     * Hook for subclasses to return another {@link BesWebServer}, as the graceful factories do.
     */
    protected BesWebServer getBesWebServer(Embedded bes) {
        return new BesWebServer(bes, getPort() >= 0, getShutdown(), getUseNaming());
    }

    /**
     * Re-runs the connector customizers over the live connectors, as after a change of configuration.
     */
    public void rebuildConnector(Embedded bes) {
        for (Connector connector : bes.getConnectorMap().values()) {
            customizeConnector(connector);
        }
    }

    /**
     * Drops the resource customizers, so that customizers run again do not register a resource twice.
     */
    public void clearResourceCustomizers() {
        this.jdbcResourceCustomizers.clear();
    }

    public void customizeJdbcResource(NamingResourcesImpl namingResources) {
        this.jdbcResourceCustomizers.forEach(customizer -> customizer.customize(namingResources));
    }

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Override
    public void setBaseDirectory(File baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    @Override
    public void setBackgroundProcessorDelay(int seconds) {
        this.backgroundProcessorDelay = seconds;
    }

    @Override
    public void addEngineValves(Valve... engineValves) {
        this.engineValves.addAll(Arrays.asList(engineValves));
    }

    @Override
    public void addConnectorCustomizers(BesConnectorCustomizer... connectorCustomizers) {
        this.besConnectorCustomizers.addAll(Arrays.asList(connectorCustomizers));
    }

    @Override
    public void addContextCustomizers(BesContextCustomizer... contextCustomizers) {
        this.besContextCustomizers.addAll(Arrays.asList(contextCustomizers));
    }

    @Override
    public void addExecutorCustomizers(BesExecutorCustomizer... executorCustomizers) {
        this.besExecutorCustomizers.addAll(Arrays.asList(executorCustomizers));
    }

    @Override
    public void addProtocolHandlerCustomizers(BesProtocolHandlerCustomizer<?>... protocolHandlerCustomizers) {
        this.besProtocolHandlerCustomizers.addAll(Arrays.asList(protocolHandlerCustomizers));
    }

    @Override
    public void addVirtualServerCustomizers(BesVirtualServerCustomizer... virtualServerCustomizers) {
        this.virtualServerCustomizers.addAll(Arrays.asList(virtualServerCustomizers));
    }

    @Override
    public void addJdbcResourceCustomizers(BesJdbcResourceCustomizer... jdbcResourceCustomizers) {
        this.jdbcResourceCustomizers.addAll(Arrays.asList(jdbcResourceCustomizers));
    }

    @Override
    public void addThreadPoolGroupExecutor(String name, BesThreadPoolGroup threadPoolGroup) {
        this.threadPoolGroups.put(name, threadPoolGroup);
    }

    @Override
    public void addThreadPoolExecutor(BesThreadPool besThreadPool) {
        this.threadPools.add(besThreadPool);
    }

    @Override
    public void addServerLifecycleListener(LifecycleListener lifecycleListener) {
        this.serverLifecycleListeners.add(lifecycleListener);
    }

    public List<BesConnectorCustomizer> getBesConnectorCustomizers() {
        return this.besConnectorCustomizers;
    }

    public List<BesContextCustomizer> getBesContextCustomizers() {
        return this.besContextCustomizers;
    }

    public List<BesProtocolHandlerCustomizer<?>> getBesProtocolHandlerCustomizers() {
        return this.besProtocolHandlerCustomizers;
    }

    public void addTldSkipPatterns(String... patterns) {
        this.tldSkipPatterns.addAll(Arrays.asList(patterns));
    }

    public void setBesSession(Session session) {
        setSession(session);
    }

    public void setBesCookieSameSiteSuppliers(List<BesCookieSameSiteSupplier> besCookieSameSiteSuppliers) {
        setCookieSameSiteSuppliers(new ArrayList<>(besCookieSameSiteSuppliers));
    }

    @Override
    public void setUriEncoding(Charset uriEncoding) {
        this.uriEncoding = uriEncoding;
    }

    /**
     * The protocol handler class of the listeners; kept for the customizers that choose it by io-mode.
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public void setDisableMBeanRegistry(boolean disableMBeanRegistry) {
        this.disableMBeanRegistry = disableMBeanRegistry;
    }

    @Override
    public void setSelfTuning(Boolean selfTuning) {
        this.selfTuning = selfTuning;
    }

    public Boolean getSelfTuning() {
        return this.selfTuning;
    }

    @Override
    public void setVirtualThread(Boolean virtualThread) {
        this.virtualThread = virtualThread;
    }

    public Boolean getVirtualThread() {
        return this.virtualThread;
    }

    @Override
    public void setSslEnabled(Boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public Boolean getSslEnabled() {
        return this.sslEnabled;
    }

    @Override
    public void setGmsslEnabled(Boolean gmsslEnabled) {
        this.gmsslEnabled = gmsslEnabled;
    }

    public Boolean getGmsslEnabled() {
        return this.gmsslEnabled;
    }

    @Override
    public void setGmCertType(String gmCertType) {
        this.gmCertType = gmCertType;
    }

    public String getGmCertType() {
        return this.gmCertType;
    }

    @Override
    public void setRegisterBesDefaultServlet(Boolean registerBesDefaultServlet) {
        this.registerBesDefaultServlet = registerBesDefaultServlet;
    }

    @Override
    public void setUseNaming(Boolean useNaming) {
        this.useNaming = useNaming;
    }

    public Boolean getUseNaming() {
        return this.useNaming;
    }

    @Override
    public void setClassPathCheck(Boolean classPathCheck) {
        this.classPathCheck = classPathCheck;
    }

    public Boolean getClassPathCheck() {
        return this.classPathCheck;
    }

    @Override
    public void setLoadClassLocally(Boolean loadClassLocally) {
        this.loadClassLocally = loadClassLocally;
    }

    public void setSharedContainer(Boolean sharedContainer) {
        this.sharedContainer = sharedContainer;
    }

    public Boolean getSharedContainer() {
        return this.sharedContainer;
    }

    public void setModules(List<BesApplication> modules) {
        this.modules = new ArrayList<>(modules);
    }

    public void setStoreLicInfoInterval(Integer storeLicInfoInterval) {
        this.storeLicInfoInterval = storeLicInfoInterval;
    }

    public Integer getStoreLicInfoInterval() {
        return this.storeLicInfoInterval;
    }

    /**
     * The application's context; it keeps the starter so that the web server can report what
     * stopped the initializers.
     */
    static class BesEmbeddedContext extends DefaultContext {

        private BesStarter starter;

        void setStarter(BesStarter starter) {
            this.starter = starter;
        }

        BesStarter getStarter() {
            return this.starter;
        }
    }

    /**
     * Runs Spring's {@link ServletContextInitializer}s when the context starts.
     */
    static class BesStarter implements ServletContainerInitializer {

        private final ServletContextInitializer[] initializers;

        private volatile Exception startUpException;

        BesStarter(ServletContextInitializer[] initializers) {
            this.initializers = initializers;
        }

        @Override
        public void onStartup(Set<Class<?>> classes, ServletContext servletContext) throws ServletException {
            try {
                for (ServletContextInitializer initializer : this.initializers) {
                    initializer.onStartup(servletContext);
                }
            }
            catch (Exception ex) {
                this.startUpException = ex;
                logger.error("Error starting BES context. Exception: " + ex.getClass().getName() + ". Message: "
                        + ex.getMessage());
            }
        }

        Exception getStartUpException() {
            return this.startUpException;
        }
    }

    /**
     * Writes the SameSite attribute the first matching supplier gives.
     */
    private static class SuppliedSameSiteCookieProcessor extends Rfc6265CookieProcessor {

        private final List<CookieSameSiteSupplier> suppliers;

        SuppliedSameSiteCookieProcessor(List<CookieSameSiteSupplier> suppliers) {
            this.suppliers = suppliers;
        }

        @Override
        public String generateHeader(Cookie cookie, HttpServletRequest request) {
            for (CookieSameSiteSupplier supplier : this.suppliers) {
                Session.Cookie.SameSite sameSite = supplier.getSameSite(cookie);
                if (sameSite != null) {
                    Rfc6265CookieProcessor delegate = new Rfc6265CookieProcessor();
                    delegate.setSameSiteCookies(sameSite.attributeValue());
                    return delegate.generateHeader(cookie, request);
                }
            }
            return super.generateHeader(cookie, request);
        }
    }
}
