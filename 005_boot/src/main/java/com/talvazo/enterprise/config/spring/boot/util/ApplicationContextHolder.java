/*
 * Keeps one Spring application context in a static field for code that cannot have it injected;
 * getContext returns null until setContext runs.
 */
package com.talvazo.enterprise.config.spring.boot.util;

import org.springframework.context.ConfigurableApplicationContext;

public class ApplicationContextHolder {

    private static ConfigurableApplicationContext context = null;

    public static ConfigurableApplicationContext getContext() {
        return context;
    }

    public static void setContext(ConfigurableApplicationContext context) {
        ApplicationContextHolder.context = context;
    }

}
