/*
 * Holds process-wide static state: a keyed map of shared objects and a single ShutdownHolder, both
 * reachable from anywhere through static methods.
 */
package com.talvazo.enterprise.config.provider;

import java.util.HashMap;
import java.util.Map;

public class ConfigProviderGlobals {
    public static final String ROOT_CONFIG = "rootConfig";
    public static final String LOG_SERVICE_CONFIG= "logServiceConfig";

    private static Map<String, Object> globalItems = new HashMap<String, Object>();
    private static ShutdownHolder shutdownHolder;

    public static ShutdownHolder getShutdownHolder() {
	return shutdownHolder;
    }

    public static void setShutdownHolder(ShutdownHolder shutdownHolder) {
	ConfigProviderGlobals.shutdownHolder = shutdownHolder;
    }

    public static void addGlobalItem(String key, Object item) {
	if (globalItems == null) {
	    globalItems = new HashMap<String, Object>();
	}
	globalItems.put(key, item);
    }

    public static Object getGlobalItem(String key) {
	if (globalItems != null) {
	    return globalItems.get(key);
	}
	return null;
    }

    /**
     * After clear the map is null, so getGlobalItem returns null until addGlobalItem recreates it.
     */
    public static void clear() {
	if (globalItems != null) {
	    globalItems.clear();
	}
	globalItems = null;
    }

    /**
     * The holder is dropped after its shutdown runs, so a second call does nothing until a new
     * holder is set.
     */
    public static void shutdown() {
	if (shutdownHolder != null) {
	    shutdownHolder.shutdown();
	    shutdownHolder = null;
	}
    }
}
