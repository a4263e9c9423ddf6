/*
 * Declares a bean that adds WebSocket support to the embedded Bes servlet server, for servlet web
 * applications that have the Servlet and WebSocket server APIs on the classpath. It is ordered
 * before Spring Boot's own WebSocket auto-configuration and the Bes servlet server factory
 * configuration, and it binds BesProperties for the customizer.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import com.talvazo.enterprise.web.Embedded;

import jakarta.servlet.Servlet;
import jakarta.websocket.server.ServerContainer;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.websocket.servlet.WebSocketServletAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>Auto-configuration for embedded Bes websocket support. </p>
 */
@Configuration
@ConditionalOnClass({Servlet.class, ServerContainer.class})
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@AutoConfigureBefore({BesServletWebServerFactoryConfiguration.class, WebSocketServletAutoConfiguration.class})
@EnableConfigurationProperties(BesProperties.class)
public class BesWebSocketServletAutoConfiguration {

    /**
     * Nested configuration for if embedded Bes is being used.
     */
    @Configuration
    @ConditionalOnClass(name = "org.apache.tomcat.websocket.server.WsSci", value = Embedded.class)
    public static class BesWebSocketConfiguration {

        /**
         * Skipped when a bean named websocketServletWebServerCustomizer already exists, so an
         * application can replace it under that name. The enclosing class loads only when WsSci
         * and Embedded are present.
         */
        @Bean
        @ConditionalOnMissingBean(name = "websocketServletWebServerCustomizer")
        public BesWebSocketServletWebServerCustomizer websocketServletWebServerCustomizer(
                BesProperties besProperties) {
            return new BesWebSocketServletWebServerCustomizer(besProperties);
        }

    }

}
