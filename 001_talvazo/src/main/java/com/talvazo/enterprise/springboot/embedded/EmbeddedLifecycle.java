package com.talvazo.enterprise.springboot.embedded;

import org.springframework.boot.web.server.WebServerException;

/**
 * A side task started and stopped together with the {@link BesWebServer}.
 */
public interface EmbeddedLifecycle {

    void start() throws WebServerException;

    void stop() throws WebServerException;
}
