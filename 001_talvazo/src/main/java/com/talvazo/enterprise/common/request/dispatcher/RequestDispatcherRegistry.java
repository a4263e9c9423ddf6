package com.talvazo.enterprise.common.request.dispatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process's request dispatchers by name; registering a name again replaces the earlier dispatcher.
 */
public final class RequestDispatcherRegistry {

    private static final Map<String, RequestDispatcher> DISPATCHERS = new ConcurrentHashMap<>();

    private RequestDispatcherRegistry() {
    }

    public static void register(String name, RequestDispatcher dispatcher) {
        DISPATCHERS.put(name, dispatcher);
    }

    public static RequestDispatcher get(String name) {
        return DISPATCHERS.get(name);
    }
}
