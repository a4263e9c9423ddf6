/*
 * Applies the BES MBean registry setting to the reactive web server factory.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import com.talvazo.enterprise.springboot.embedded.BesReactiveWebServerFactory;

import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;

/**
 * {@link WebServerFactoryCustomizer} that can be used to configure common Bes settings using
 * configuration keys.
 *
 */
public class BesReactiveWebServerFactoryCustomizer
        implements WebServerFactoryCustomizer<BesReactiveWebServerFactory>, Ordered {
    private final BesProperties besProperties;

    public BesReactiveWebServerFactoryCustomizer(BesProperties besProperties) {
    	this.besProperties = besProperties;
    }

    @Override
    public int getOrder() {
        // Order 0 sets this customizer's place among customizers, since Spring Boot's customizer
        // post-processor applies lower order values first.
        return 0;
    }

    @Override
    public void customize(BesReactiveWebServerFactory factory) {
    	// The flag is inverted: mbeanregistry enabled true gives disable false, and enabled false
    	// gives disable true.
    	factory.setDisableMBeanRegistry(!besProperties.getBes().getMbeanregistry().isEnabled());
    }
}
