/*
 * Reactive-only WebSocket auto-configuration, active when the Servlet and WebSocket
 * ServerContainer APIs are both on the classpath. It is ordered before the Bes reactive web server
 * factory auto-configuration and Spring Boot's WebSocketReactiveAutoConfiguration, so its
 * websocketReactiveWebServerCustomizer bean is defined first.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import com.talvazo.enterprise.web.Embedded;

import jakarta.servlet.Servlet;
import jakarta.websocket.server.ServerContainer;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.websocket.reactive.WebSocketReactiveAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Auto-configuration for Bes WebSockets support.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnClass({ Servlet.class, ServerContainer.class })
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@AutoConfigureBefore({ BesReactiveWebServerFactoryAutoConfiguration.class,
		WebSocketReactiveAutoConfiguration.class })
public class BesWebSocketReactiveAutoConfiguration {

	// Applies only when Tomcat's WsSci class, referenced by name, and the Embedded class are both
	// present.
	@Configuration(proxyBeanMethods = false)
	@ConditionalOnClass(name = "org.apache.tomcat.websocket.server.WsSci",
			value = Embedded.class)
	public static class BesWebSocketConfiguration {

		/**
		 * Skipped if a bean with this name already exists, which lets an application replace the
		 * customizer with its own bean.
		 */
		@Bean
		@ConditionalOnMissingBean(name = "websocketReactiveWebServerCustomizer")
		BesWebSocketReactiveWebServerCustomizer websocketReactiveWebServerCustomizer(
				BesProperties besProperties) {
			return new BesWebSocketReactiveWebServerCustomizer(besProperties);
		}
	}
}
