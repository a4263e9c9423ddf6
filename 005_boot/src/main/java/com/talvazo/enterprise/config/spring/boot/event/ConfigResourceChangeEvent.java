package com.talvazo.enterprise.config.spring.boot.event;

import com.talvazo.enterprise.springboot.autoconfigure.BesProperties;
import com.talvazo.enterprise.springboot.embedded.BesServletWebServerFactory;
import com.talvazo.enterprise.web.Embedded;

import org.springframework.context.ApplicationEvent;

/**
 * ConfigResourceChangeEvent
 */
public class ConfigResourceChangeEvent extends ApplicationEvent{

    /**
     * The existing factory bean, after ConfigChangeListener has re-applied the customizers to it.
     * It is not a new factory.
     */
    protected BesServletWebServerFactory webServerFactory;

    /**
     * The Embedded instance taken from the running web server. It is not rebuilt on a config
     * change.
     */
    protected Embedded bes;

    /**
     * Null when no BesProperties bean existed before the refresh.
     */
    protected BesProperties oldResource;

    /**
     * The BesProperties bean recreated after the new property source was added to the environment.
     */
    protected BesProperties newResource;

    /**
     * <p>Constructor for ConfigResourceChangeEvent.</p>
     *
     * @param source a {@link java.lang.Object} object.
     * @param webServerFactory a {@link com.talvazo.enterprise.springboot.embedded.BesServletWebServerFactory} object.
     * @param bes a {@link com.talvazo.enterprise.web.Embedded} object.
     * @param oldResource a {@link com.talvazo.enterprise.springboot.autoconfigure.BesProperties} object.
     * @param newResource a {@link com.talvazo.enterprise.springboot.autoconfigure.BesProperties} object.
     */
    public ConfigResourceChangeEvent(Object source,
                                     BesServletWebServerFactory webServerFactory,
                                     Embedded bes, BesProperties oldResource,
                                     BesProperties newResource) {
        // ConfigChangeListener passes itself as the source.
        super(source);
        this.webServerFactory = webServerFactory;
        this.bes = bes;
        this.oldResource = oldResource;
        this.newResource = newResource;
    }

    /**
     * <p>Getter for the field <code>webServerFactory</code>.</p>
     *
     * @return a {@link com.talvazo.enterprise.springboot.embedded.BesServletWebServerFactory} object.
     */
    public BesServletWebServerFactory getWebServerFactory() {
        return webServerFactory;
    }

    /**
     * <p>Getter for the field <code>bes</code>.</p>
     *
     * @return a {@link com.talvazo.enterprise.web.Embedded} object.
     */
    public Embedded getBes() {
        return bes;
    }

    /**
     * <p>Getter for the field <code>oldResource</code>.</p>
     *
     * @return a {@link com.talvazo.enterprise.springboot.autoconfigure.BesProperties} object.
     */
    public BesProperties getOldResource() {
        return oldResource;
    }

    /**
     * <p>Getter for the field <code>newResource</code>.</p>
     *
     * @return a {@link com.talvazo.enterprise.springboot.autoconfigure.BesProperties} object.
     */
    public BesProperties getNewResource() {
        return newResource;
    }
}
