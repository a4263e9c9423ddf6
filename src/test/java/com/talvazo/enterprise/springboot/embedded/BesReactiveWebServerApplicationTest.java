/*
 * Starts a reactive WebFlux application on a random port and checks that Boot picked the BES
 * reactive factory and web server, that an annotated controller answers over HTTP, and that a
 * WebSocket handler mapped at /echo replies. webSocketAnswer opens a JDK WebSocket, sends one
 * message and waits for the first text frame, aborting the socket afterwards in every case. App
 * supplies both endpoints: the controller method and a HandlerMapping bean holding the echo
 * handler.
 */
package com.talvazo.enterprise.springboot.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.reactive.context.ReactiveWebServerApplicationContext;
import org.springframework.boot.web.reactive.server.ReactiveWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.reactive.HandlerMapping;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.handler.SimpleUrlHandlerMapping;
import org.springframework.web.reactive.socket.WebSocketHandler;

import reactor.core.publisher.Mono;

/**
 * A WebFlux application runs on the BES server: a controller and a {@link WebSocketHandler} answer.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.main.web-application-type=reactive", "server.address=127.0.0.1" })
class BesReactiveWebServerApplicationTest {

    @Autowired
    private ReactiveWebServerApplicationContext context;

    @LocalServerPort
    private int port;

    @Test
    void controllerAnswersOnTheBesServer() {
        // The factory bean's type shows the starter's reactive auto-configuration was chosen over
        // other servers on the class path.
        assertInstanceOf(BesReactiveWebServerFactory.class, context.getBean(ReactiveWebServerFactory.class));
        assertInstanceOf(BesWebServer.class, context.getWebServer());
        // block() waits on the test thread for the single response body.
        assertEquals("hello", WebClient.create("http://127.0.0.1:" + port).get().uri("/hello").retrieve()
                .bodyToMono(String.class).block());
    }

    @Test
    void webSocketHandlerEchoes() throws Exception {
        // The handler prefixes each received text with "echo ".
        assertEquals("echo ping", webSocketAnswer("ws://127.0.0.1:" + port + "/echo", "ping"));
    }

    /** The first text the endpoint answers to the message. */
    static String webSocketAnswer(String uri, String message) throws Exception {
        // Completed by the first onText call; later calls to complete have no effect once it is
        // done.
        CompletableFuture<String> answer = new CompletableFuture<>();
        // The connection wait is bounded at 10 s; a timeout throws and fails the test.
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create(uri), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        answer.complete(data.toString());
                        // The default onOpen requests one message and onText requests no more, so
                        // only the first frame arrives; returning null lets the client reclaim the
                        // data at once.
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        // true marks the message as complete in this single frame.
        socket.sendText(message, true);
        try {
            return answer.get(10, TimeUnit.SECONDS);
        }
        finally {
            // abort closes the connection without a close handshake, also when waiting for the
            // answer timed out.
            socket.abort();
        }
    }

    @SpringBootApplication
    @RestController
    static class App {

        @GetMapping("/hello")
        Mono<String> hello() {
            return Mono.just("hello");
        }

        @Bean
        HandlerMapping echoMapping() {
            // Each incoming text becomes one reply; the send completes when the receive stream
            // ends.
            WebSocketHandler echo = session -> session.send(
                    session.receive().map(message -> session.textMessage("echo " + message.getPayloadAsText())));
            // Order -1 puts this mapping ahead of mappings with a larger order value, so /echo is
            // matched here.
            return new SimpleUrlHandlerMapping(Map.of("/echo", echo), -1);
        }
    }
}
