package com.talvazo.enterprise.springboot.actuate.autoconfigure.metrics.web.bes;

import io.prometheus.client.CollectorRegistry;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.web.annotation.WebEndpoint;
import org.springframework.boot.actuate.metrics.export.prometheus.PrometheusScrapeEndpoint;

/*
 *  Prometheus scrape endpoint that reuses the last scrape result for {@code timeout}
 *  milliseconds when a positive timeout is configured.
 */
@WebEndpoint(id="prometheus")
public class BesPrometheusScrapeEndpoint extends PrometheusScrapeEndpoint {

    private final CollectorRegistry collectorRegistry;

    private Long timeout;

    private volatile String cache = null;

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
    @ReadOperation(produces = "text/plain; version=0.0.4; charset=utf-8")
    public String scrape() {
        // A null timeout makes this unboxing throw; zero or negative disables caching.
        if (timeout > 0) {
            return scrapeWithCache();
        } else {
            return super.scrape();
        }
    }

    public boolean isExpired(final long now) {
        return now >= expiry;
    }

    private String scrapeWithCache() {
        String metric = cache;
        if (null != metric) {
            if (!isExpired(System.currentTimeMillis())) {
                return metric;
            }
            // Clearing the expired value makes the locked re-check below miss, so exactly one
            // thread performs the new scrape.
            cache = null;
        }

        lock.lock();
        try {

            // Re-read under the lock so that threads that queued while one thread refreshed reuse
            // its result instead of each scraping again.
            metric = cache;
            if (null != metric) {
                return metric;
            }

            metric = super.scrape();
            cache = metric;
            // The expiry is set after the scrape finishes, so a slow scrape still gets its full
            // window; a timeout of 500 at time 1000 caches until 1500.
            expiry = System.currentTimeMillis() + timeout;
        } finally {
            lock.unlock();
        }

        return metric;
    }

}
