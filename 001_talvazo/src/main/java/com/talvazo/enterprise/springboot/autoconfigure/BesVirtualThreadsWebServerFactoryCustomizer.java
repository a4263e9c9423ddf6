/*
 * Registers a protocol-handler customizer that gives each protocol handler its own Tomcat
 * VirtualThreadExecutor, with threads named using the "bes-handler-" prefix. Order 1 applies it
 * before customizers with larger order values.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import com.talvazo.enterprise.springboot.embedded.ConfigurableBesWebServerFactory;
import org.apache.tomcat.util.threads.VirtualThreadExecutor;

import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;

/**
 * {@link WebServerFactoryCustomizer} that configures the server's embedded web server to
 * use virtual threads.
 */
public class BesVirtualThreadsWebServerFactoryCustomizer
		implements WebServerFactoryCustomizer<ConfigurableBesWebServerFactory>, Ordered {

	@Override
	public void customize(ConfigurableBesWebServerFactory factory) {
		factory.addProtocolHandlerCustomizers(
				(protocolHandler) -> protocolHandler.setExecutor(new VirtualThreadExecutor("bes-handler-")));
	}

	@Override
	public int getOrder() {
		return 1;
	}

}
