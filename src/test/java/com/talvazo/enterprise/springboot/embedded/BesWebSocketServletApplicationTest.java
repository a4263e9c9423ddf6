/*
 * Boots a Spring Boot servlet application on a random loopback port and checks that a WebSocket
 * endpoint answers and that the server.bes.web-socket.* buffer sizes reach the container. The
 * App's ServletContextListener bean runs when the servlet context starts. It takes the
 * ServerContainer from the context attribute keyed by that class's name and registers Echo with
 * it. The test later reads the same attribute to compare the container's defaults with the
 * properties on @SpringBootTest.
 */
package com.talvazo.enterprise.springboot.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;


import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.OnMessage;
import jakarta.websocket.server.ServerContainer;
import jakarta.websocket.server.ServerEndpoint;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;

/**
 * A {@code @ServerEndpoint} answers over ws:// on the servlet server; server.bes.web-socket.* sizes
 * reach the container.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "server.address=127.0.0.1", "server.bes.web-socket.max-text-message-buffer-size=12345",
        "server.bes.web-socket.max-binary-message-buffer-size=23456" })
class BesWebSocketServletApplicationTest {

    @LocalServerPort
    private int port;

    @Autowired
    private ServletContext servletContext;

    @Test
    void serverEndpointEchoes() throws Exception {
        // The helper sends "ping" to /echo, and Echo prefixes "echo ", so the expected answer is
        // "echo ping".
        assertEquals("echo ping", BesReactiveWebServerApplicationTest.webSocketAnswer("ws://127.0.0.1:" + port + "/echo", "ping"));

        // This is the same attribute the listener used to register Echo; 12345 and 23456 are the
        // values given in the test properties.
        ServerContainer container = (ServerContainer) servletContext.getAttribute(ServerContainer.class.getName());
        assertEquals(12345, container.getDefaultMaxTextMessageBufferSize());
        assertEquals(23456, container.getDefaultMaxBinaryMessageBufferSize());
    }

    // Registered with addEndpoint by the App listener.
    @ServerEndpoint("/echo")
    public static class Echo {

        @OnMessage
        public String echo(String message) {
            return "echo " + message;
        }
    }

    @SpringBootApplication
    static class App {

        @Bean
        ServletContextListener echoEndpoint() {
            return new ServletContextListener() {
                @Override
                public void contextInitialized(ServletContextEvent event) {
                    try {
                        ((ServerContainer) event.getServletContext().getAttribute(ServerContainer.class.getName()))
                                .addEndpoint(Echo.class);
                    }
                    catch (DeploymentException ex) {
                        // addEndpoint throws the checked DeploymentException, which
                        // contextInitialized cannot declare, so it is rethrown unchecked out of
                        // context initialisation.
                        throw new IllegalStateException(ex);
                    }
                }
            };
        }
    }
}
