/*
 * Exposes Bes session-manager metrics and licence details for a web application. The servlet-only
 * customizer registers a context customizer on the Bes servlet web server factory, which records
 * the server's Context in a shared volatile field, and the metrics bean later reads that Context's
 * Manager. If the Context has not yet been recorded when the metrics bean is created, the bean
 * gets a null Manager.
 */
package com.talvazo.enterprise.springboot.actuate.autoconfigure.metrics.web.bes;

import com.talvazo.enterprise.springboot.embedded.BesServletWebServerFactory;
import org.apache.catalina.Context;
import org.apache.catalina.Manager;

import java.util.Collections;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * Configures Bes-specific metrics (metrics backed by
 * {@link Context the Context}).
 */
@ConditionalOnWebApplication
@ConditionalOnClass({ BesMetrics.class, Manager.class })
public class BesMetricsAutoConfiguration {

	// Written by setContext from the factory's context customizer; volatile makes that write
	// visible to the thread that creates the metrics bean.
	private volatile Context context;

	@Bean
	@ConditionalOnMissingBean(BesMetrics.class)
	public BesMetrics besMetrics(ApplicationContext applicationContext) {
		// Passes a null Manager whenever no Context has been captured yet, and supplies no extra
		// tags.
		return new BesMetrics(
				(this.context == null) ? null : this.context.getManager(),
				Collections.emptyList());
	}

	@Bean
	@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
	public WebServerFactoryCustomizer<BesServletWebServerFactory> contextCapturingServletBesCustomizer() {
		// Adds setContext as a context customizer, so any Context the factory customizes
		// overwrites the stored one.
		return (besFactory) -> besFactory.addContextCustomizers(this::setContext);
	}
    @Bean
    public InfoExtensionContributor infoExtensionContributor() {
        return new InfoExtensionContributor();
    }

	private void setContext(Context context) {
		this.context = context;
	}

}
