package com.talvazo.enterprise.context;

/**
 * The server context of this JVM. It is read on host and web module start threads, so it is held
 * for every thread, not per thread.
 */
public final class ContextHolder {

    private static volatile ServerContext serverContext;

    private ContextHolder() {
    }

    public static void setServerContext(ServerContext context) {
        serverContext = context;
    }

    /**
     * Null until a server has been built.
     */
    public static ServerContext currentContext() {
        return serverContext;
    }
}
