// Stands in for the forked web tier's graceful shutdown (upstream has none): stops taking new connections, waits
// until no request is in progress in any web module, then runs the given shutdown.
package com.talvazo.enterprise.webtier.gracefulshutdown;

import org.apache.catalina.Container;
import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardWrapper;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class GracefulShutdown {

    private static final Log log = LogFactory.getLog(GracefulShutdown.class);

    private final Server server;

    public GracefulShutdown(Server server) {
        this.server = server;
    }

    public void shutDownGracefully(Runnable shutdown) {
        log.info("Commencing graceful shutdown. Waiting for active requests to complete");
        for (Service service : server.findServices()) {
            for (Connector connector : service.findConnectors()) {
                connector.pause();
                connector.getProtocolHandler().closeServerSocketGraceful();
            }
        }
        try {
            for (Service service : server.findServices()) {
                if (service.getContainer() == null) {
                    continue;
                }
                for (Container host : service.getContainer().findChildren()) {
                    for (Container context : host.findChildren()) {
                        while (isActive(context)) {
                            Thread.sleep(50);
                        }
                    }
                }
            }
            log.info("Graceful shutdown complete");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shutdown.run();
    }

    private boolean isActive(Container context) {
        if (context instanceof StandardContext && ((StandardContext) context).getInProgressAsyncCount() > 0) {
            return true;
        }
        for (Container wrapper : context.findChildren()) {
            if (wrapper instanceof StandardWrapper && ((StandardWrapper) wrapper).getCountAllocated() > 0) {
                return true;
            }
        }
        return false;
    }
}
