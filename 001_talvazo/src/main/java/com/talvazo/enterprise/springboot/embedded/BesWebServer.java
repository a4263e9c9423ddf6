package com.talvazo.enterprise.springboot.embedded;

import com.talvazo.enterprise.web.Embedded;
import com.talvazo.enterprise.webtier.gracefulshutdown.GracefulShutdown;
import org.apache.catalina.Container;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.web.server.GracefulShutdownCallback;
import org.springframework.boot.web.server.GracefulShutdownResult;
import org.springframework.boot.web.server.PortInUseException;
import org.springframework.boot.web.server.Shutdown;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.server.WebServerException;
import org.springframework.util.Assert;

/**
 * {@link WebServer} on a server built by {@link Embedded}. The server starts when this is created,
 * with its connectors held back; {@link #start()} adds them, so the ports open once the application
 * is ready, and starts the {@link EmbeddedLifecycle}s.
 */
public class BesWebServer implements WebServer {

    private static final Log logger = LogFactory.getLog(BesWebServer.class);

    private static final AtomicInteger containerCounter = new AtomicInteger(-1);

    private final Object monitor = new Object();

    private final Map<Service, Connector[]> serviceConnectors = new LinkedHashMap<>();

    private final List<EmbeddedLifecycle> lifecycles = new ArrayList<>();

    private final Embedded bes;

    private final boolean autoStart;

    private final Shutdown shutdown;

    private final Boolean useNaming;

    private volatile boolean started;

    public BesWebServer(Embedded bes, boolean autoStart, Shutdown shutdown) {
        this(bes, autoStart, shutdown, null);
    }

    public BesWebServer(Embedded bes, boolean autoStart, Shutdown shutdown, Boolean useNaming) {
        Assert.notNull(bes, "BES server must not be null");
        this.bes = bes;
        this.autoStart = autoStart;
        this.shutdown = shutdown;
        this.useNaming = useNaming;
        initialize();
    }

    private void initialize() throws WebServerException {
        logger.info("BES initialized with port(s): " + getPortsDescription(false));
        synchronized (this.monitor) {
            try {
                if (Boolean.TRUE.equals(this.useNaming)) {
                    this.bes.enableNaming();
                }
                removeServiceConnectors();
                this.bes.start();
                rethrowDeferredStartupExceptions();
                startDaemonAwaitThread();
            }
            catch (Exception ex) {
                stopSilently();
                destroySilently();
                throw new WebServerException("Unable to start embedded BES server", ex);
            }
        }
    }

    private void removeServiceConnectors() {
        for (Service service : this.bes.getServer().findServices()) {
            Connector[] connectors = service.findConnectors().clone();
            if (connectors.length > 0) {
                this.serviceConnectors.put(service, connectors);
            }
            for (Connector connector : connectors) {
                service.removeConnector(connector);
            }
        }
    }

    private void rethrowDeferredStartupExceptions() throws Exception {
        for (Container host : this.bes.getEngine().findChildren()) {
            for (Container context : host.findChildren()) {
                if (context instanceof BesServletWebServerFactory.BesEmbeddedContext embeddedContext
                        && embeddedContext.getStarter() != null
                        && embeddedContext.getStarter().getStartUpException() != null) {
                    throw embeddedContext.getStarter().getStartUpException();
                }
                if (!LifecycleState.STARTED.equals(context.getState())) {
                    throw new IllegalStateException("Context " + context.getName() + " failed to start");
                }
            }
        }
    }

    /**
     * The server's own threads are daemons: this one keeps the process alive until the server stops.
     */
    private void startDaemonAwaitThread() {
        Thread awaitThread = new Thread("container-" + containerCounter.incrementAndGet()) {

            @Override
            public void run() {
                BesWebServer.this.bes.getServer().await();
            }

        };
        awaitThread.setContextClassLoader(getClass().getClassLoader());
        awaitThread.setDaemon(false);
        awaitThread.start();
    }

    public void addLifecycle(EmbeddedLifecycle lifecycle) {
        this.lifecycles.add(lifecycle);
    }

    @Override
    public void start() throws WebServerException {
        synchronized (this.monitor) {
            if (this.started) {
                return;
            }
            try {
                if (this.autoStart) {
                    addPreviouslyRemovedConnectors();
                    checkThatConnectorsHaveStarted();
                }
                for (EmbeddedLifecycle lifecycle : this.lifecycles) {
                    lifecycle.start();
                }
                this.started = true;
                logger.info("BES started on port(s): " + getPortsDescription(true) + " with context path '"
                        + getContextPath() + "'");
            }
            catch (PortInUseException ex) {
                stopSilently();
                throw ex;
            }
            catch (WebServerException ex) {
                throw ex;
            }
            catch (Exception ex) {
                throw new WebServerException("Unable to start embedded BES server", ex);
            }
        }
    }

    private void addPreviouslyRemovedConnectors() {
        this.serviceConnectors.forEach((service, connectors) -> {
            for (Connector connector : connectors) {
                service.addConnector(connector);
            }
        });
        this.serviceConnectors.clear();
    }

    private void checkThatConnectorsHaveStarted() {
        for (Service service : this.bes.getServer().findServices()) {
            for (Connector connector : service.findConnectors()) {
                if (LifecycleState.FAILED.equals(connector.getState())) {
                    throw new PortInUseException(connector.getPort());
                }
            }
        }
    }

    @Override
    public void stop() throws WebServerException {
        synchronized (this.monitor) {
            boolean wasStarted = this.started;
            try {
                this.started = false;
                if (wasStarted) {
                    for (EmbeddedLifecycle lifecycle : this.lifecycles) {
                        lifecycle.stop();
                    }
                }
                removeServiceConnectors();
            }
            catch (WebServerException ex) {
                throw ex;
            }
            catch (Exception ex) {
                throw new WebServerException("Unable to stop embedded BES server", ex);
            }
        }
    }

    @Override
    public void destroy() throws WebServerException {
        try {
            stop();
            // a failed start has stopped it already, and Boot destroys it once more when it closes
            if (this.bes.getServer().getState().isAvailable()) {
                this.bes.stop();
            }
            this.bes.destroy();
        }
        catch (WebServerException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new WebServerException("Unable to destroy embedded BES server", ex);
        }
    }

    private void stopSilently() {
        try {
            this.bes.stop();
        }
        catch (Exception ex) {
            // already failed
        }
    }

    private void destroySilently() {
        try {
            this.bes.destroy();
        }
        catch (Exception ex) {
            // already failed
        }
    }

    /**
     * The local port of the first http listener, -1 before it listens.
     */
    @Override
    public int getPort() {
        List<Connector> connectors = getConnectors();
        return connectors.isEmpty() ? -1 : connectors.get(0).getLocalPort();
    }

    /**
     * With {@link Shutdown#GRACEFUL}, the listeners stop accepting and the requests in progress run to
     * their end before the callback is told.
     */
    @Override
    public void shutDownGracefully(GracefulShutdownCallback callback) {
        if (this.shutdown != Shutdown.GRACEFUL) {
            callback.shutdownComplete(GracefulShutdownResult.IMMEDIATE);
            return;
        }
        logger.info("BES graceful shutdown: waiting for the requests in progress");
        new Thread(() -> new GracefulShutdown(this.bes.getServer()).shutDownGracefully(() -> {
            logger.info("BES graceful shutdown: no request in progress");
            callback.shutdownComplete(GracefulShutdownResult.IDLE);
        }), "bes-shutdown").start();
    }

    private List<Connector> getConnectors() {
        List<Connector> connectors = new ArrayList<>();
        for (Service service : this.bes.getServer().findServices()) {
            connectors.addAll(Arrays.asList(service.findConnectors()));
        }
        this.serviceConnectors.values().forEach(removed -> connectors.addAll(Arrays.asList(removed)));
        return connectors;
    }

    private String getPortsDescription(boolean localPort) {
        return getConnectors().stream()
            .map(connector -> ((connector instanceof com.talvazo.enterprise.webtier.connector.Connector listener
                    && listener.getName() != null) ? listener.getName() + " " : "")
                    + (localPort ? connector.getLocalPort() : connector.getPort()) + " (" + connector.getScheme() + ")")
            .collect(Collectors.joining(" "));
    }

    private String getContextPath() {
        return Arrays.stream(this.bes.getEngine().findChildren())
            .flatMap(host -> Arrays.stream(host.findChildren()))
            .filter(BesServletWebServerFactory.BesEmbeddedContext.class::isInstance)
            .map(context -> ((BesServletWebServerFactory.BesEmbeddedContext) context).getPath())
            .collect(Collectors.joining(" "));
    }

    public Embedded getBes() {
        return this.bes;
    }
}
