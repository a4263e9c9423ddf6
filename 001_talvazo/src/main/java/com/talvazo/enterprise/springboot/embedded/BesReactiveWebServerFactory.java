/*
 * Lets a reactive application run on the same server the servlet factory builds, by keeping a
 * private servlet factory as the builder and forwarding every server-specific setting and
 * customizer to it. Boot's own properties, which the superclass holds, are copied onto the builder
 * only when getWebServer runs, so they must all be set before that call. The application's
 * HttpHandler is wrapped in Spring's TomcatHttpHandlerAdapter servlet, and getWebServer passes one
 * initializer that registers that servlet in the context. The builder's server hook calls back
 * into this class's getBesWebServer, so a subclass that overrides the hook here also changes the
 * server the builder returns.
 */
package com.talvazo.enterprise.springboot.embedded;

import com.talvazo.enterprise.server.autoconfig.BesThreadPool;
import com.talvazo.enterprise.server.autoconfig.BesThreadPoolGroup;
import com.talvazo.enterprise.springboot.autoconfigure.BesApplication;
import com.talvazo.enterprise.web.Embedded;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Valve;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import jakarta.servlet.ServletRegistration;

import org.springframework.boot.web.reactive.server.AbstractReactiveWebServerFactory;
import org.springframework.boot.web.server.WebServer;
import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.http.server.reactive.TomcatHttpHandlerAdapter;

/**
 * {@link AbstractReactiveWebServerFactory} that creates a {@link BesWebServer}: the server is built as
 * for servlet applications (from {@code server.config}, with the same customizers), and the
 * application's {@link HttpHandler} answers every request of its context through Spring's Tomcat
 * adapter.
 */
public class BesReactiveWebServerFactory extends AbstractReactiveWebServerFactory
        implements ConfigurableBesWebServerFactory {

    /**
     * Holds the state of every forwarded setter and customizer list. Its own Boot properties, such
     * as port, are overwritten from this factory in getWebServer.
     */
    private final ServerBuilder builder = new ServerBuilder();

    public BesReactiveWebServerFactory() {
    }

    public BesReactiveWebServerFactory(int port) {
        super(port);
    }

    @Override
    public WebServer getWebServer(HttpHandler httpHandler) {
        // These values live in this class's superclass, not in the builder. Without these copies
        // the builder would build with its own defaults, for example its default port instead of
        // the one set here.
        this.builder.setPort(getPort());
        this.builder.setAddress(getAddress());
        this.builder.setSsl(getSsl());
        this.builder.setSslBundles(getSslBundles());
        this.builder.setHttp2(getHttp2());
        this.builder.setCompression(getCompression());
        this.builder.setServerHeader(getServerHeader());
        this.builder.setShutdown(getShutdown());
        // The adapter is a servlet that hands each request and response to the HttpHandler.
        TomcatHttpHandlerAdapter servlet = new TomcatHttpHandlerAdapter(httpHandler);
        // The lambda is a ServletContextInitializer; the builder runs it with the other
        // initializers when the context starts, so the servlet is added at that point.
        return this.builder.getWebServer(servletContext -> {
            ServletRegistration.Dynamic registration = servletContext.addServlet("httpHandlerServlet", servlet);
            // The adapter processes requests asynchronously, which the servlet container allows
            // only on a servlet registered with async support.
            registration.setAsyncSupported(true);
            registration.setLoadOnStartup(1);
            // Mapping "/" makes the handler the context's default servlet, so it gets every
            // request that no other mapping takes.
            registration.addMapping("/");
        });
    }

    /**
     * Hook for subclasses to return another {@link BesWebServer}, as the graceful factory does.
     */
    protected BesWebServer getBesWebServer(Embedded bes) {
        // The second argument is true only for a port of zero or more. getUseNaming is read
        // through the builder, because the value is stored there.
        return new BesWebServer(bes, getPort() >= 0, getShutdown(), getUseNaming());
    }

    /**
     * The servlet factory building the server; its web server comes from this factory's hook.
     */
    private class ServerBuilder extends BesServletWebServerFactory {

        @Override
        protected BesWebServer getBesWebServer(Embedded bes) {
            // Delegates to the outer class, so an override of the outer hook decides which server
            // the builder creates.
            return BesReactiveWebServerFactory.this.getBesWebServer(bes);
        }
    }

    public List<BesConnectorCustomizer> getBesConnectorCustomizers() {
        // Returns the builder's own list, so anything added to it is applied when the builder
        // customizes the connectors.
        return this.builder.getBesConnectorCustomizers();
    }

    public List<BesContextCustomizer> getBesContextCustomizers() {
        return this.builder.getBesContextCustomizers();
    }

    public List<BesProtocolHandlerCustomizer<?>> getBesProtocolHandlerCustomizers() {
        return this.builder.getBesProtocolHandlerCustomizers();
    }

    @Override
    public void setBaseDirectory(File baseDirectory) {
        this.builder.setBaseDirectory(baseDirectory);
    }

    @Override
    public void setBackgroundProcessorDelay(int seconds) {
        this.builder.setBackgroundProcessorDelay(seconds);
    }

    @Override
    public void addEngineValves(Valve... engineValves) {
        this.builder.addEngineValves(engineValves);
    }

    @Override
    public void addConnectorCustomizers(BesConnectorCustomizer... connectorCustomizers) {
        this.builder.addConnectorCustomizers(connectorCustomizers);
    }

    @Override
    public void addContextCustomizers(BesContextCustomizer... contextCustomizers) {
        this.builder.addContextCustomizers(contextCustomizers);
    }

    @Override
    public void addExecutorCustomizers(BesExecutorCustomizer... executorCustomizers) {
        this.builder.addExecutorCustomizers(executorCustomizers);
    }

    @Override
    public void addProtocolHandlerCustomizers(BesProtocolHandlerCustomizer<?>... protocolHandlerCustomizers) {
        this.builder.addProtocolHandlerCustomizers(protocolHandlerCustomizers);
    }

    @Override
    public void addVirtualServerCustomizers(BesVirtualServerCustomizer... virtualServerCustomizers) {
        this.builder.addVirtualServerCustomizers(virtualServerCustomizers);
    }

    @Override
    public void addJdbcResourceCustomizers(BesJdbcResourceCustomizer... jdbcResourceCustomizers) {
        this.builder.addJdbcResourceCustomizers(jdbcResourceCustomizers);
    }

    @Override
    public void addThreadPoolGroupExecutor(String name, BesThreadPoolGroup threadPoolGroup) {
        this.builder.addThreadPoolGroupExecutor(name, threadPoolGroup);
    }

    @Override
    public void addThreadPoolExecutor(BesThreadPool besThreadPool) {
        this.builder.addThreadPoolExecutor(besThreadPool);
    }

    @Override
    public void addServerLifecycleListener(LifecycleListener lifecycleListener) {
        this.builder.addServerLifecycleListener(lifecycleListener);
    }

    @Override
    public void setUriEncoding(Charset uriEncoding) {
        this.builder.setUriEncoding(uriEncoding);
    }

    public void setDisableMBeanRegistry(boolean disableMBeanRegistry) {
        this.builder.setDisableMBeanRegistry(disableMBeanRegistry);
    }

    @Override
    public void setSelfTuning(Boolean selfTuning) {
        this.builder.setSelfTuning(selfTuning);
    }

    @Override
    public void setVirtualThread(Boolean virtualThread) {
        this.builder.setVirtualThread(virtualThread);
    }

    @Override
    public void setSslEnabled(Boolean sslEnabled) {
        this.builder.setSslEnabled(sslEnabled);
    }

    @Override
    public void setGmsslEnabled(Boolean gmsslEnabled) {
        this.builder.setGmsslEnabled(gmsslEnabled);
    }

    @Override
    public void setGmCertType(String gmCertType) {
        this.builder.setGmCertType(gmCertType);
    }

    @Override
    public void setRegisterBesDefaultServlet(Boolean registerBesDefaultServlet) {
        this.builder.setRegisterBesDefaultServlet(registerBesDefaultServlet);
    }

    @Override
    public void setUseNaming(Boolean useNaming) {
        this.builder.setUseNaming(useNaming);
    }

    public Boolean getUseNaming() {
        // Read back from the builder, because setUseNaming stores the value there and not in this
        // class.
        return this.builder.getUseNaming();
    }

    @Override
    public void setClassPathCheck(Boolean classPathCheck) {
        this.builder.setClassPathCheck(classPathCheck);
    }

    @Override
    public void setLoadClassLocally(Boolean loadClassLocally) {
        this.builder.setLoadClassLocally(loadClassLocally);
    }

    public void setSharedContainer(Boolean sharedContainer) {
        this.builder.setSharedContainer(sharedContainer);
    }

    public void setModules(List<BesApplication> modules) {
        this.builder.setModules(modules);
    }

    public void setStoreLicInfoInterval(Integer storeLicInfoInterval) {
        this.builder.setStoreLicInfoInterval(storeLicInfoInterval);
    }
}
