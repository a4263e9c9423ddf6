package com.talvazo.enterprise.springboot.actuate.autoconfigure.metrics.web.bes;

import io.prometheus.client.CollectorRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.web.WebEndpointResponse;
import org.springframework.boot.actuate.endpoint.web.annotation.WebEndpoint;
import org.springframework.boot.actuate.metrics.export.prometheus.PrometheusScrapeEndpoint;
import org.springframework.boot.actuate.metrics.export.prometheus.TextOutputFormat;
import org.springframework.lang.Nullable;

/*
 *  Prometheus scrape endpoint that reuses the last scrape result for {@code timeout}
 *  milliseconds when a positive timeout is configured and the same format and names are asked for.
 */
@WebEndpoint(id="prometheus")
public class BesPrometheusScrapeEndpoint extends PrometheusScrapeEndpoint {

    private final CollectorRegistry collectorRegistry;

    private Long timeout;

    private volatile Scrape cache = null;

    private volatile long expiry = System.currentTimeMillis();

    private Lock lock = new ReentrantLock();


    /**
     * Create a new {@link PrometheusScrapeEndpoint} instance.
     *
     * @param collectorRegistry the collector registry
     */
    public BesPrometheusScrapeEndpoint(CollectorRegistry collectorRegistry, Long timeout) {
        super(collectorRegistry);
        this.collectorRegistry = collectorRegistry;
        this.timeout = timeout;
    }

    @Override
    @ReadOperation(producesFrom = TextOutputFormat.class)
    public WebEndpointResponse<String> scrape(TextOutputFormat format, @Nullable Set<String> includedNames) {
        // A null timeout makes this unboxing throw; zero or negative disables caching.
        if (timeout > 0) {
            return scrapeWithCache(format, includedNames);
        } else {
            return super.scrape(format, includedNames);
        }
    }

    public boolean isExpired(final long now) {
        return now >= expiry;
    }

    private WebEndpointResponse<String> scrapeWithCache(TextOutputFormat format, Set<String> includedNames) {
        List<Object> key = Arrays.asList(format, includedNames);
        Scrape metric = cache;
        if (null != metric) {
            if (!isExpired(System.currentTimeMillis()) && metric.key.equals(key)) {
                return metric.response;
            }
            // Clearing an expired value, or one scraped for another format or names, makes the locked
            // re-check below miss, so exactly one thread performs the new scrape.
            cache = null;
        }

        lock.lock();
        try {

            // Re-read under the lock so that threads that queued while one thread refreshed reuse
            // its result instead of each scraping again.
            metric = cache;
            if (null != metric && metric.key.equals(key)) {
                return metric.response;
            }

            metric = new Scrape(key, super.scrape(format, includedNames));
            cache = metric;
            // The expiry is set after the scrape finishes, so a slow scrape still gets its full
            // window; a timeout of 500 at time 1000 caches until 1500.
            expiry = System.currentTimeMillis() + timeout;
        } finally {
            lock.unlock();
        }

        return metric.response;
    }

    private record Scrape(List<Object> key, WebEndpointResponse<String> response) {
    }

}
