package com.talvazo.enterprise.springboot.actuate.autoconfigure.metrics.web.bes;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.tomcat.TomcatMetrics;

import org.apache.catalina.JmxEnabled;
import org.apache.catalina.Manager;

/**
 * Meters of the server: the sessions of the application's context (its {@link Manager}, none when no
 * context was captured) and the request, thread-pool, cache and servlet values of the server's MBeans,
 * found in the domain the context is registered in (the engine's name).
 */
public class BesMetrics extends TomcatMetrics {

    public BesMetrics(Manager manager, Iterable<Tag> tags) {
        super(manager, tags);
        if (manager != null && manager.getContext() instanceof JmxEnabled context) {
            setJmxDomain(context.getDomain());
        }
    }
}
