/*
 * Copies port, address, SSL, compression, HTTP/2 and shutdown settings from BesProperties onto a
 * reactive web server factory. When SSL bundles were supplied, it passes them to the factory
 * through a setSslBundles method found by reflection.
 */
package com.talvazo.enterprise.springboot.embedded;

import com.talvazo.enterprise.springboot.autoconfigure.BesCompression;
import com.talvazo.enterprise.springboot.autoconfigure.BesProperties;

import java.lang.reflect.Method;

import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.boot.web.reactive.server.ConfigurableReactiveWebServerFactory;
import org.springframework.boot.web.server.Compression;
import org.springframework.boot.web.server.ConfigurableWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.unit.DataSize;

/**
 * {@link WebServerFactoryCustomizer} that applies the properties in a
 * {@link BesProperties} instance to a {@link ConfigurableReactiveWebServerFactory}.
 *
 */
public class ReactiveWebServerFactoryCustomizer
        implements WebServerFactoryCustomizer<ConfigurableReactiveWebServerFactory>, Ordered {

    private final BesProperties besProperties;

    /**
     * Held as Object so this class loads even when the SslBundles type is absent from the class
     * path; null means no bundles are applied.
     */
    private final Object sslBundles;

    public ReactiveWebServerFactoryCustomizer(BesProperties besProperties) {
        this(besProperties, null);
    }

    public ReactiveWebServerFactoryCustomizer(BesProperties besProperties,
                                              Object sslBundles) {
        this.besProperties = besProperties;
        this.sslBundles = sslBundles;
    }

    @Override
    public int getOrder() {
        // Order 0 ranks this customizer among others by Spring's Ordered contract, where lower
        // values run earlier.
        return 0;
    }

    @Override
    public void customize(ConfigurableReactiveWebServerFactory factory) {
        // alwaysApplyingWhenNonNull turns each mapping below into a no-op when its source returns
        // null, so the factory keeps its own value for that setting.
        PropertyMapper map = PropertyMapper.get().alwaysApplyingWhenNonNull();
        map.from(besProperties::getPort).to(((ConfigurableWebServerFactory) factory)::setPort);
        map.from(besProperties::getAddress).to(((ConfigurableWebServerFactory) factory)::setAddress);
        map.from(besProperties::getSsl).to(((ConfigurableWebServerFactory) factory)::setSsl);
        // A Compression object reaches the factory even when getCompression is null, so Spring's
        // Compression defaults then apply.
        BesCompression besCompression = besProperties.getCompression();
        Compression compression = new Compression();
        if (besCompression != null) {
            // The minimum response size is read as a byte count; for example 2048 becomes
            // DataSize.ofBytes(2048).
            compression.setMinResponseSize(DataSize.ofBytes(besCompression.getMinResponseSize()));
            compression.setMimeTypes(besCompression.getMimeTypes());
            compression.setEnabled(besCompression.getEnabled());
            compression.setExcludedUserAgents(besCompression.getExcludedUserAgents());
            factory.setCompression(compression);
        }
        factory.setCompression(compression);
        map.from(besProperties::getHttp2).to(((ConfigurableWebServerFactory) factory)::setHttp2);
        // getShutdown is called at once here rather than through a supplier, so its value is fixed
        // when customize runs.
        map.from(besProperties.getShutdown()).to(((ConfigurableWebServerFactory) factory)::setShutdown);
        if (this.sslBundles != null) {
            try {
                // SslBundle is only present on newer Spring Boot versions, so it is resolved reflectively
                Class clazz = this.getClass().getClassLoader().loadClass("org.springframework.boot.ssl.SslBundles");
                // setSslBundles is looked up on the factory's runtime class with the loaded
                // SslBundles type as its parameter; if SslBundles cannot be loaded, the exception
                // is swallowed and no bundles are set.
                Method method = ReflectionUtils.findMethod(factory.getClass(), "setSslBundles", new Class[]{clazz});
                ReflectionUtils.invokeMethod(method, factory, new Object[]{this.sslBundles});
            } catch (ClassNotFoundException e) {
            }
        }
    }
}
