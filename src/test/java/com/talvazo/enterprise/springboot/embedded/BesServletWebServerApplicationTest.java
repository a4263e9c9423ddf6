/*
 * Starts a servlet application with the starter on a random port and checks that the
 * ServletWebServerFactory bean and the running web server are the BES types, that the server
 * reports the port Boot injected, and that a controller answers through TestRestTemplate. App
 * provides the single /hello endpoint the request goes to.
 */
package com.talvazo.enterprise.springboot.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * An application with the starter on the class path runs on the BES server, not on Boot's Tomcat.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "server.address=127.0.0.1")
class BesServletWebServerApplicationTest {

    @Autowired
    private ServletWebServerApplicationContext context;

    @Autowired
    private TestRestTemplate rest;

    @LocalServerPort
    private int port;

    @Test
    void controllerAnswersOnTheBesServer() {
        assertInstanceOf(BesServletWebServerFactory.class, context.getBean(ServletWebServerFactory.class));
        assertInstanceOf(BesWebServer.class, context.getWebServer());
        // The injected port is the bound one, so equality shows getPort reports the actual port
        // rather than the requested 0.
        assertEquals(port, context.getWebServer().getPort());
        // TestRestTemplate resolves the relative path against the local server's address and port.
        assertEquals("hello", rest.getForObject("/hello", String.class));
    }

    @SpringBootApplication
    @RestController
    static class App {

        @GetMapping("/hello")
        String hello() {
            return "hello";
        }
    }
}
