/*
 * Mutable settings holder for a request dispatcher, filled through its setters and addProperty.
 */
package com.talvazo.enterprise.common.request.dispatcher.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of a request dispatcher: whether path-to-rule matches are cached, how many, and further named properties.
 */
public class RequestDispatcherConfig {

    private boolean cacheSupport;

    /**
     * The cache fields default to false and 0 until they are set.
     */
    private int cacheSize;

    /**
     * Keeps insertion order, and adding a name again replaces its value but keeps its first
     * position.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();

    public boolean isCacheSupport() {
        return cacheSupport;
    }

    public void setCacheSupport(boolean cacheSupport) {
        this.cacheSupport = cacheSupport;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * Returns the live map, so changes made by callers alter this config.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
