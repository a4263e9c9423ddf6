package com.talvazo.enterprise.springboot.embedded;

import org.apache.catalina.core.StandardThreadExecutor;

/**
 * Callback interface that can be used to customize the thread pool of each http listener.
 */
@FunctionalInterface
public interface BesExecutorCustomizer {

    void customize(StandardThreadExecutor executor);
}
