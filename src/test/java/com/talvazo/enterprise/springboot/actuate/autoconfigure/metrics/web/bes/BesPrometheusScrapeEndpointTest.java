/*
 * Checks that BesPrometheusScrapeEndpoint reuses a scrape until it expires and keeps one per
 * content type. After a counter increment, a second 0.0.4 scrape still equals the first. An
 * OpenMetrics scrape gives its own text ending in # EOF. After sleeping 350, past the 300 passed
 * to the constructor, the 0.0.4 text is rebuilt and shows the counter at 1.0.
 */
package com.talvazo.enterprise.springboot.actuate.autoconfigure.metrics.web.bes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;

import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.metrics.export.prometheus.TextOutputFormat;

class BesPrometheusScrapeEndpointTest {

    @Test
    void scrapeIsReusedUntilItExpiresAndPerFormat() throws Exception {
        CollectorRegistry registry = new CollectorRegistry();
        // The Prometheus client exposes a counter named bes_requests as bes_requests_total in text
        // output.
        Counter counter = Counter.build("bes_requests", "requests").register(registry);
        BesPrometheusScrapeEndpoint endpoint = new BesPrometheusScrapeEndpoint(registry, 300L);
        String first = endpoint.scrape(TextOutputFormat.CONTENT_TYPE_004, null).getBody();
        counter.inc();
        // Equal despite inc() only if the cached text is returned.
        assertEquals(first, endpoint.scrape(TextOutputFormat.CONTENT_TYPE_004, null).getBody());
        assertTrue(endpoint.scrape(TextOutputFormat.CONTENT_TYPE_OPENMETRICS_100, null).getBody().contains("# EOF"));
        Thread.sleep(350);
        String later = endpoint.scrape(TextOutputFormat.CONTENT_TYPE_004, null).getBody();
        assertNotEquals(first, later);
        assertTrue(later.contains("bes_requests_total 1.0"), later);
    }
}
