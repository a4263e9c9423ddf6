package com.talvazo.enterprise.config.provider;

/**
 * Something to stop when the server shuts down.
 */
public interface ShutdownHolder {

    void shutdown();
}
