/*
 * Defines the BES reactive web server factory bean only when no other ReactiveWebServerFactory
 * bean exists and the BES embedded class is on the classpath. The factory receives every
 * connector, context and protocol handler customizer bean in the context, in their sorted order.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import com.talvazo.enterprise.springboot.embedded.BesConnectorCustomizer;
import com.talvazo.enterprise.springboot.embedded.BesContextCustomizer;
import com.talvazo.enterprise.springboot.embedded.BesProtocolHandlerCustomizer;
import com.talvazo.enterprise.springboot.embedded.BesReactiveWebServerFactory;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.reactive.server.ReactiveWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

abstract class BesReactiveWebServerFactoryConfiguration {

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnMissingBean(ReactiveWebServerFactory.class)
    @ConditionalOnClass(name = "com.talvazo.enterprise.web.Embedded")
    public static class EmbeddedBESContainer {
        @Bean
        public BesReactiveWebServerFactory besReactiveWebServerFactory(
                ObjectProvider<BesConnectorCustomizer> connectorCustomizers,
                ObjectProvider<BesContextCustomizer> contextCustomizers,
                ObjectProvider<BesProtocolHandlerCustomizer<?>> protocolHandlerCustomizers) {
            BesReactiveWebServerFactory besReactiveWebServerFactory = new BesReactiveWebServerFactory();
            // orderedStream sorts the beans by Ordered or @Order, and the list keeps that order.
            // If there are no such beans, nothing is added and the factory is still returned.
            besReactiveWebServerFactory.getBesConnectorCustomizers()
                                       .addAll(connectorCustomizers.orderedStream().toList());
            besReactiveWebServerFactory.getBesContextCustomizers()
                                       .addAll(contextCustomizers.orderedStream().toList());
            // The wildcard type lets protocol handler customizers for any protocol handler type be
            // collected into one list.
            besReactiveWebServerFactory.getBesProtocolHandlerCustomizers()
                    .addAll(protocolHandlerCustomizers.orderedStream().toList());
            return besReactiveWebServerFactory;
        }
    }
}
