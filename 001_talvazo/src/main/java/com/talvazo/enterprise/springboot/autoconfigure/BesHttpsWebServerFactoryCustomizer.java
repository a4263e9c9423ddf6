package com.talvazo.enterprise.springboot.autoconfigure;

import com.talvazo.enterprise.springboot.embedded.BesServletWebServerFactory;

import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;

/**
 * Puts {@code server.bes.https} on the servlet factory: its listener serves HTTPS (and HTTP/2 when
 * enabled). It runs after Boot's customizer, so it wins over {@code server.ssl}.
 */
public class BesHttpsWebServerFactoryCustomizer
        implements WebServerFactoryCustomizer<BesServletWebServerFactory>, Ordered {

    private final BesHttpsProperties besHttpsProperties;

    public BesHttpsWebServerFactoryCustomizer(BesHttpsProperties besHttpsProperties) {
        this.besHttpsProperties = besHttpsProperties;
    }

    @Override
    public void customize(BesServletWebServerFactory factory) {
        factory.setSsl(this.besHttpsProperties);
        factory.setHttp2(this.besHttpsProperties.getHttp2());
    }

    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }
}
