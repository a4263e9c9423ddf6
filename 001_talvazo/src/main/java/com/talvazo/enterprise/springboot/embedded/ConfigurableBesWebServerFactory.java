package com.talvazo.enterprise.springboot.embedded;

import com.talvazo.enterprise.server.autoconfig.BesThreadPool;
import com.talvazo.enterprise.server.autoconfig.BesThreadPoolGroup;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Valve;

import java.io.File;
import java.nio.charset.Charset;

import org.springframework.boot.web.server.ConfigurableWebServerFactory;

/**
 * @describe Configurable {@link org.springframework.boot.web.server.WebServerFactory web server factories} that
 *           can be used to create {@link org.springframework.boot.web.server.WebServer web servers} backed by BES Servlet Web Server
 */
public interface ConfigurableBesWebServerFactory extends ConfigurableWebServerFactory {

    /**
     * Sets base directory path.
     *
     * @param baseDirectory The base directory
     */
    void setBaseDirectory(File baseDirectory);

    /**
     * Sets background process delay seconds.
     *
     * @param seconds The background process delay seconds
     */
    void setBackgroundProcessorDelay(int seconds);

    /**
     * Adds bes engine valves.
     *
     * @param engineValves The bes engine valves
     */
    void addEngineValves(Valve... engineValves);

    /**
     * Adds bes connector customizers.
     *
     * @param connectorCustomizers The bes connector customizers
     */
    void addConnectorCustomizers(BesConnectorCustomizer... connectorCustomizers);

    /**
     * Adds bes context customizers.
     *
     * @param contextCustomizers The bes context customizers
     */
    void addContextCustomizers(BesContextCustomizer... contextCustomizers);

    /**
     * Adds bes executor customizers.
     *
     * @param executorCustomizers The bes executor customizers
     */
    void addExecutorCustomizers(BesExecutorCustomizer... executorCustomizers);

    /**
     * Boxed Boolean parameters let callers pass null; how null is treated is left to the
     * implementation.
     */
    void setSelfTuning(Boolean selfTuning);

    void setVirtualThread(Boolean virtualThread);

    void setSslEnabled(Boolean sslEnabled);

    void setGmsslEnabled(Boolean gmsslEnabled);

    void setRegisterBesDefaultServlet(Boolean registerBesDefaultServlet);

    void setGmCertType(String gmCertType);

    void addVirtualServerCustomizers(BesVirtualServerCustomizer... virtualServerCustomizers);

    void addJdbcResourceCustomizers(BesJdbcResourceCustomizer... jdbcResourceCustomizers);

    /**
     * The wildcard lets customizers for any protocol handler type be registered through one call.
     */
    void addProtocolHandlerCustomizers(BesProtocolHandlerCustomizer<?>... protocolHandlerCustomizers);

    void setUriEncoding(Charset charset);

    void setUseNaming(Boolean useNaming);

    /**
     * Groups are registered under an explicit name, while single pools carry their own identity.
     */
    void addThreadPoolGroupExecutor(String name, BesThreadPoolGroup threadPoolGroup);

    void addThreadPoolExecutor(BesThreadPool besThreadPool);

    void setClassPathCheck(Boolean classPathCheck);

    void setLoadClassLocally(Boolean loadClassLocally);

    /**
     * Listeners added here attach to the server rather than to an individual context.
     */
    void addServerLifecycleListener(LifecycleListener lifecycleListener);
}
