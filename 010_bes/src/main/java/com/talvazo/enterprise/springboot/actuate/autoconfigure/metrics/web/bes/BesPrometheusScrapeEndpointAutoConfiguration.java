package com.talvazo.enterprise.springboot.actuate.autoconfigure.metrics.web.bes;

import io.micrometer.core.instrument.Clock;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.CollectorRegistry;

import java.time.Duration;

import org.springframework.boot.actuate.autoconfigure.endpoint.condition.ConditionalOnAvailableEndpoint;
import org.springframework.boot.actuate.autoconfigure.metrics.MetricsAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.metrics.export.ConditionalOnEnabledMetricsExport;
import org.springframework.boot.actuate.autoconfigure.metrics.export.prometheus.PrometheusMetricsExportAutoConfiguration;
import org.springframework.boot.actuate.metrics.export.prometheus.PrometheusScrapeEndpoint;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

/**
 * Declares {@link BesPrometheusScrapeEndpoint} as the prometheus endpoint, under the conditions of Boot's
 * Prometheus export and before it, so that Boot's own endpoint backs off. A scrape is reused for
 * {@code management.endpoint.prometheus.cache.time-to-live} (not at all when unset).
 */
@AutoConfiguration(after = MetricsAutoConfiguration.class, before = PrometheusMetricsExportAutoConfiguration.class)
@ConditionalOnBean(Clock.class)
@ConditionalOnClass(PrometheusMeterRegistry.class)
@ConditionalOnEnabledMetricsExport("prometheus")
@ConditionalOnAvailableEndpoint(endpoint = BesPrometheusScrapeEndpoint.class)
public class BesPrometheusScrapeEndpointAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean(PrometheusScrapeEndpoint.class)
    public BesPrometheusScrapeEndpoint besPrometheusScrapeEndpoint(CollectorRegistry collectorRegistry,
            Environment environment) {
        return new BesPrometheusScrapeEndpoint(collectorRegistry, Binder.get(environment)
                .bind("management.endpoint.prometheus.cache.time-to-live", Duration.class).map(Duration::toMillis)
                .orElse(0L));
    }
}
