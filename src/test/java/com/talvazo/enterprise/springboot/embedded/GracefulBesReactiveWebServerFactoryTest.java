/*
 * Starts a server from GracefulBesReactiveWebServerFactory on a free loopback port and checks that
 * a request already in progress completes when graceful shutdown is requested. The handler counts
 * down a latch on entry and then waits one second before writing "done". The test sends the
 * request asynchronously and waits on the latch. It then asks for shutdown and expects both the
 * IDLE result and the full body, so the latch is what places the shutdown inside the request.
 */
package com.talvazo.enterprise.springboot.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.web.server.GracefulShutdownResult;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;

import reactor.core.publisher.Mono;

class GracefulBesReactiveWebServerFactoryTest {

    /** The graceful factory's server lets a request in progress finish, whatever server.shutdown says. */
    @Test
    void requestInProgressFinishesOnShutdown() throws Exception {
        GracefulBesReactiveWebServerFactory factory = new GracefulBesReactiveWebServerFactory();
        // Port 0 lets the OS choose; the real port is read with getPort after start.
        factory.setPort(0);
        factory.setAddress(InetAddress.getByName("127.0.0.1"));
        CountDownLatch inService = new CountDownLatch(1);
        BesWebServer server = (BesWebServer) factory.getWebServer((request, response) -> {
            inService.countDown();
            // The one-second delay keeps the request open long enough for shutdown to start while
            // it is still being served.
            return Mono.delay(Duration.ofSeconds(1)).then(response.writeWith(Mono.just(
                    DefaultDataBufferFactory.sharedInstance.wrap("done".getBytes(StandardCharsets.UTF_8)))));
        });
        try {
            assertInstanceOf(GracefulBesWebServer.class, server);
            server.start();
            CompletableFuture<HttpResponse<String>> response = HttpClient.newHttpClient().sendAsync(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Shutdown must not be requested until the handler has been entered, or no request
            // would be in flight.
            assertTrue(inService.await(10, TimeUnit.SECONDS));
            CompletableFuture<GracefulShutdownResult> result = new CompletableFuture<>();
            // The callback completes the future with the shutdown result, so the next line can
            // wait up to 10 seconds for it.
            server.shutDownGracefully(result::complete);
            assertEquals(GracefulShutdownResult.IDLE, result.get(10, TimeUnit.SECONDS));
            // The body must still arrive in full even though shutdown began mid-request.
            assertEquals("done", response.get(10, TimeUnit.SECONDS).body());
        }
        finally {
            // destroy runs in finally, so the server is released even when an assertion fails.
            server.destroy();
        }
    }
}
