package com.talvazo.enterprise.springboot.embedded;

import org.apache.catalina.Valve;

import java.io.File;
import java.nio.charset.Charset;

import org.springframework.boot.web.server.ConfigurableWebServerFactory;

/**
 * Configurable AppServer WebServer Factory.
 */
public interface ConfigurableBesWebServerFactory extends ConfigurableWebServerFactory {
    /**
     * setBaseDirectory.
     *
     * @param baseDirectory baseDirectory
     */
    void setBaseDirectory(File baseDirectory);

    /**
     * setBackgroundProcessorDelay.
     *
     * @param backgroundProcessorDelay backgroundProcessorDelay
     */
    void setBackgroundProcessorDelay(int backgroundProcessorDelay);

    /**
     * addEngineValves.
     *
     * @param engineValves engineValves
     */
    void addEngineValves(Valve... engineValves);

    /**
     * addConnectorCustomizers.
     *
     * @param connectorCustomizers connectorCustomizers
     */
    void addConnectorCustomizers(BesConnectorCustomizer... connectorCustomizers);

    /**
     * addContextCustomizers.
     *
     * @param contextCustomizers contextCustomizers
     */
    void addContextCustomizers(BesContextCustomizer... contextCustomizers);

    /**
     * Set customizers for threadPool Configuration.
     */
    void addExecutorCustomizers(BesExecutorCustomizer... executorCustomizers);

    /**
     * Set Whether Register default servlet to handle default request.
     *
     * @param registerBesDefaultServlet RegisterDefaultServlet
     * @see BesMvcConfig BesMvcConfig
     */
    void setRegisterBesDefaultServlet(Boolean registerBesDefaultServlet);

    /**
     * Adds customizers applied to virtual servers.
     */
    void addVirtualServerCustomizers(BesVirtualServerCustomizer... virtualServerCustomizers);

    /**
     * Adds customizers applied to JDBC resources.
     */
    void addJdbcResourceCustomizers(BesJdbcResourceCustomizer... jdbcResourceCustomizers);

    /**
     * Charset used to decode request URIs.
     */
    void setUriEncoding(Charset uriEncoding);

    /**
     * Switches naming support on or off.
     */
    void setUseNaming(Boolean useNaming);
}
