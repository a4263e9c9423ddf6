/*
 * Supplies the BES servlet web server factory for servlet web applications, and is ordered before
 * Spring Boot's servlet factory auto-configuration. The nested class is used only when the servlet
 * API, the BES embedded class and coyote's UpgradeProtocol are on the classpath and no
 * ServletWebServerFactory bean exists in the current context. The HTTPS and output configurations
 * are ordered after this class.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import com.talvazo.enterprise.springboot.embedded.BesConnectorCustomizer;
import com.talvazo.enterprise.springboot.embedded.BesContextCustomizer;
import com.talvazo.enterprise.springboot.embedded.BesProtocolHandlerCustomizer;
import com.talvazo.enterprise.springboot.embedded.BesServletWebServerFactory;
import com.talvazo.enterprise.web.Embedded;
import org.apache.coyote.UpgradeProtocol;

import jakarta.servlet.Servlet;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

// CHECKSTYLE:OFF
@Configuration(proxyBeanMethods = false)
@AutoConfigureBefore(ServletWebServerFactoryAutoConfiguration.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class BesServletWebServerFactoryConfiguration {

	/**
	 * SearchStrategy.CURRENT looks only in this context, so a factory bean in a parent context
	 * does not stop this one from being created.
	 */
	@ConditionalOnClass({ Servlet.class, Embedded.class, UpgradeProtocol.class })
	@ConditionalOnMissingBean(value = ServletWebServerFactory.class, search = SearchStrategy.CURRENT)
	public static class EmbeddedBESContainer {

		@Bean
		public BesServletWebServerFactory besServletWebServerFactory(
		    ObjectProvider<BesConnectorCustomizer> connectorCustomizers,
		    ObjectProvider<BesContextCustomizer> contextCustomizers,
		    ObjectProvider<BesProtocolHandlerCustomizer<?>> protocolHandlerCustomizers) {
			BesServletWebServerFactory factory = new BesServletWebServerFactory();
			// Each customizer list is filled in orderedStream order, and when a kind of customizer
			// bean is missing, nothing is added for it.
			factory.getBesConnectorCustomizers().addAll(connectorCustomizers.orderedStream()
			    .toList());
			factory.getBesContextCustomizers().addAll(contextCustomizers.orderedStream()
			    .toList());
			factory.getBesProtocolHandlerCustomizers()
			    .addAll(protocolHandlerCustomizers.orderedStream().toList());
			return factory;
		}
	}
}
