/*
 * Applies BesProperties to a servlet web server factory, which must be a
 * BesServletWebServerFactory. Server-level values go first: port, address, SSL, compression,
 * HTTP/2, server header and shutdown. Servlet-level values follow: context path, display name,
 * default servlet, session, JSP and init parameters. SSL bundles and SameSite cookie suppliers
 * come next. Web listener registrars run last, so they receive the fully configured factory.
 */
package com.talvazo.enterprise.springboot.embedded;

import com.talvazo.enterprise.springboot.autoconfigure.BesCompression;
import com.talvazo.enterprise.springboot.autoconfigure.BesProperties;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.boot.web.server.AbstractConfigurableWebServerFactory;
import org.springframework.boot.web.server.Compression;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.WebListenerRegistrar;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.core.Ordered;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.unit.DataSize;

/**
 * {@link WebServerFactoryCustomizer} that can be used to apply common BES server
 * configuration.
 */
public class ServletWebServerFactoryCustomizer
        implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory>, Ordered {

    private final BesProperties besProperties;

    /**
     * Must not be null, because customize iterates it without a check; the one-argument
     * constructor supplies an empty list.
     */
    private final List<WebListenerRegistrar> webListenerRegistrars;

    /**
     * May be null or empty, in which case nothing is passed to the factory's cookie supplier
     * setter.
     */
    private final List<BesCookieSameSiteSupplier> besCookieSameSiteSuppliers;

    private final Object sslBundles;

    public ServletWebServerFactoryCustomizer(BesProperties besProperties) {
        this(besProperties, Collections.emptyList());
    }

    public ServletWebServerFactoryCustomizer(BesProperties besProperties,
                                             List<WebListenerRegistrar> webListenerRegistrars) {
        // This constructor passes no cookie suppliers and no SSL bundles.
        this(besProperties, webListenerRegistrars, null, null);
    }

    public ServletWebServerFactoryCustomizer(BesProperties besProperties,
                                             List<WebListenerRegistrar> webListenerRegistrars,
                                             List<BesCookieSameSiteSupplier> besCookieSameSiteSuppliers,
                                             Object sslBundles) {
        this.besProperties = besProperties;
        this.webListenerRegistrars = webListenerRegistrars;
        this.besCookieSameSiteSuppliers = besCookieSameSiteSuppliers;
        this.sslBundles = sslBundles;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public void customize(ConfigurableServletWebServerFactory factory) {
        // Any other factory type throws ClassCastException here, so this customizer works only
        // with the BES factory.
        BesServletWebServerFactory besFactory = (BesServletWebServerFactory) factory;
        PropertyMapper map = PropertyMapper.get().alwaysApplyingWhenNonNull();
        // The cast through Object compiles whatever supertypes BesServletWebServerFactory
        // declares. At run time it succeeds only if the object extends
        // AbstractConfigurableWebServerFactory.
        map.from(besProperties::getPort).to(((AbstractConfigurableWebServerFactory) (Object) besFactory)::setPort);
        map.from(besProperties::getAddress).to(((AbstractConfigurableWebServerFactory) (Object) besFactory)::setAddress);
        // getServlet() is called eagerly on each of these lines, so it must return a non-null
        // object even when the values it maps are null.
        map.from(besProperties.getServlet()::getContextPath).to(besFactory::setContextPath);
        map.from(besProperties.getServlet()::getApplicationDisplayName).to(besFactory::setDisplayName);
        map.from(besProperties.getServlet()::isRegisterDefaultServlet).to(besFactory::setRegisterDefaultServlet);
        map.from(besProperties.getServlet()::getSession).to(besFactory::setBesSession);
        map.from(besProperties::getSsl).to(((AbstractConfigurableWebServerFactory) (Object) besFactory)::setSsl);
        map.from(besProperties.getServlet()::getJsp).to(besFactory::setJsp);
        // A default Compression is set even when getCompression is null; the minimum size is read
        // as bytes, so 1024 becomes DataSize.ofBytes(1024).
        BesCompression besCompression = besProperties.getCompression();
        Compression compression = new Compression();
        if (besCompression != null) {
            compression.setEnabled(besCompression.getEnabled());
            compression.setMimeTypes(besCompression.getMimeTypes());
            compression.setExcludedUserAgents(besCompression.getExcludedUserAgents());
            compression.setMinResponseSize(DataSize.ofBytes(besCompression.getMinResponseSize()));
        }
        besFactory.setCompression(compression);
        map.from(besProperties::getHttp2).to(((AbstractConfigurableWebServerFactory) (Object) besFactory)::setHttp2);
        map.from(besProperties::getServerHeader).to(((AbstractConfigurableWebServerFactory) (Object) besFactory)::setServerHeader);
        map.from(besProperties.getServlet()::getContextParameters).to(besFactory::setInitParameters);
        // getShutdown is evaluated immediately rather than through a supplier.
        map.from(besProperties.getShutdown()).to(((AbstractConfigurableWebServerFactory) (Object) besFactory)::setShutdown);
        if (this.sslBundles != null) {
            try {
                // SslBundle is only present on newer Spring Boot versions, so it is resolved reflectively
                Class clazz = this.getClass().getClassLoader().loadClass("org.springframework.boot.ssl.SslBundles");
                // The setter is found on the factory's runtime class with SslBundles as its
                // parameter type; a missing SslBundles class is swallowed, and no bundles are
                // applied.
                Method method = ReflectionUtils.findMethod(factory.getClass(), "setSslBundles", new Class[]{clazz});
                ReflectionUtils.invokeMethod(method, factory, new Object[]{this.sslBundles});
            } catch (ClassNotFoundException e) {
            }
        }
        // whenNot(isEmpty) adds to the non-null check, so an empty supplier list is never handed
        // to the factory.
        map.from(() -> this.besCookieSameSiteSuppliers).whenNot(CollectionUtils::isEmpty)
                .to(besFactory::setBesCookieSameSiteSuppliers);
        // Each registrar receives the BES factory itself, in list order.
        this.webListenerRegistrars.forEach((registrar) -> registrar.register(besFactory));
    }

}
