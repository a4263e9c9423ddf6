/*
 * Builds BesServletWebServerFactory directly, without a Spring context, to test the factory and
 * BesWebServer on their own: Boot's port and address reaching the listener, the order in which
 * customizers run, graceful shutdown with a request in flight, and how start failures surface.
 * Each test keeps its server in the server field so @AfterEach destroys it even when an assertion
 * fails. TextServlet writes a fixed text after an optional delay and counts down a latch on entry,
 * which lets the shutdown test start shutting down only while a request is being served.
 */
package com.talvazo.enterprise.springboot.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Connector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.web.server.GracefulShutdownResult;
import org.springframework.boot.web.server.PortInUseException;
import org.springframework.boot.web.server.Shutdown;
import org.springframework.boot.web.server.WebServerException;

class BesServletWebServerFactoryTest {

    /**
     * Set by each test that gets a server; stays null when getWebServer throws before returning
     * one.
     */
    private BesWebServer server;

    @AfterEach
    void destroy() {
        // The first case of startFailuresReachTheApplication throws inside getWebServer, so
        // nothing may have been assigned.
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    void bootPortAndAddressGoOntoTheListenerAndCustomizersRunInOrder() throws Exception {
        // Port 0 lets the operating system choose a free port; getPort later reports the bound
        // one.
        BesServletWebServerFactory factory = new BesServletWebServerFactory(0);
        factory.setAddress(InetAddress.getByName("127.0.0.1"));
        List<String> calls = new CopyOnWriteArrayList<>();
        factory.addConnectorCustomizers(connector -> calls.add("connector-1"), connector -> calls.add("connector-2"));
        factory.getBesConnectorCustomizers().add(connector -> calls.add("connector-3"));
        factory.addContextCustomizers(context -> calls.add("context-1"));
        factory.getBesContextCustomizers().add(context -> calls.add("context-2"));
        factory.addVirtualServerCustomizers(host -> calls.add("host"));
        // The initializer maps the servlet at "/", so every path answers "hi" without delay or
        // latch.
        server = (BesWebServer) factory.getWebServer(servletContext -> servletContext
                .addServlet("hello", new TextServlet("hi", 0, null)).addMapping("/"));
        server.start();

        Connector connector = server.getBes().getService().findConnectors()[0];
        // The address may print as InetAddress.toString does, with a leading "/", which is removed
        // before comparing.
        assertEquals("127.0.0.1", String.valueOf(connector.getProperty("address")).replace("/", ""));
        assertTrue(server.getPort() > 0);
        // Expected order: connector customizers added through the method in registration order,
        // then the BES connector list, then the virtual server, then context customizers from the
        // method and from the BES list.
        assertEquals(List.of("connector-1", "connector-2", "connector-3", "host", "context-1", "context-2"), calls);
        assertEquals("hi", get(server.getPort()).body());
    }

    @Test
    void gracefulShutdownLetsTheRequestInProgressFinish() throws Exception {
        BesServletWebServerFactory factory = new BesServletWebServerFactory(0);
        factory.setAddress(InetAddress.getByName("127.0.0.1"));
        factory.setShutdown(Shutdown.GRACEFUL);
        // Counted down by the servlet as soon as the request enters doGet.
        CountDownLatch inService = new CountDownLatch(1);
        server = (BesWebServer) factory.getWebServer(servletContext -> servletContext
                .addServlet("slow", new TextServlet("done", 1000, inService)).addMapping("/"));
        server.start();
        int port = server.getPort();
        // The request runs on another thread so this thread can start the shutdown meanwhile;
        // checked exceptions are wrapped because the supplier cannot throw them.
        CompletableFuture<HttpResponse<String>> response = CompletableFuture.supplyAsync(() -> {
            try {
                return get(port);
            }
            catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // Shutdown must not start before the request is inside doGet, or there would be nothing in
        // flight to wait for.
        assertTrue(inService.await(10, TimeUnit.SECONDS));
        AtomicReference<GracefulShutdownResult> result = new AtomicReference<>();
        CountDownLatch shutDown = new CountDownLatch(1);
        // The callback runs once shutdown is finished; the latch and reference hand its result
        // back to this thread.
        server.shutDownGracefully(r -> {
            result.set(r);
            shutDown.countDown();
        });
        assertTrue(shutDown.await(10, TimeUnit.SECONDS));
        // IDLE means all active requests completed before the shutdown finished.
        assertEquals(GracefulShutdownResult.IDLE, result.get());
        // The in-flight request still receives its full body.
        assertEquals("done", response.get(10, TimeUnit.SECONDS).body());
    }

    @Test
    void startFailuresReachTheApplication() throws Exception {
        BesServletWebServerFactory failing = new BesServletWebServerFactory(0);
        failing.setAddress(InetAddress.getByName("127.0.0.1"));
        // An exception thrown by the initializer reaches the caller as a WebServerException whose
        // cause is that ServletException.
        WebServerException ex = assertThrows(WebServerException.class, () -> failing.getWebServer(servletContext -> {
            throw new ServletException("initializer failed");
        }));
        assertEquals("initializer failed", ex.getCause().getMessage());

        // Binds a port on the same address and keeps it bound through try-with-resources while the
        // server tries to start on it.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            BesServletWebServerFactory factory = new BesServletWebServerFactory(taken.getLocalPort());
            factory.setAddress(InetAddress.getByName("127.0.0.1"));
            // getWebServer still succeeds; the bind conflict appears only on start, as a
            // PortInUseException.
            server = (BesWebServer) factory.getWebServer();
            assertThrows(PortInUseException.class, server::start);
        }
    }

    private static HttpResponse<String> get(int port) throws IOException, InterruptedException {
        // A new client per call keeps requests from sharing connections.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static class TextServlet extends HttpServlet {

        private final String text;

        private final long delay;

        private final CountDownLatch inService;

        TextServlet(String text, long delay, CountDownLatch inService) {
            this.text = text;
            this.delay = delay;
            this.inService = inService;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // A null latch is allowed for servlets that need no signal.
            if (inService != null) {
                inService.countDown();
            }
            try {
                // A delay of 0 returns at once.
                Thread.sleep(delay);
            }
            catch (InterruptedException ex) {
                // Restores the interrupt flag; the text is still written.
                Thread.currentThread().interrupt();
            }
            resp.getWriter().write(text);
        }
    }
}
