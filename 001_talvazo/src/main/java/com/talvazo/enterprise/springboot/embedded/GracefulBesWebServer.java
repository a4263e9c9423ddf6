package com.talvazo.enterprise.springboot.embedded;

import com.talvazo.enterprise.web.Embedded;

import org.springframework.boot.web.server.Shutdown;

/**
 * {@link BesWebServer} that always lets the requests in progress finish on shutdown, whatever
 * {@code server.shutdown} says.
 */
public class GracefulBesWebServer extends BesWebServer {

    public GracefulBesWebServer(Embedded bes, boolean autoStart, Shutdown shutdown, Boolean useNaming) {
        super(bes, autoStart, Shutdown.GRACEFUL, useNaming);
    }
}
