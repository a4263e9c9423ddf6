package com.talvazo.enterprise.springboot.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.http2.Http2Protocol;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import com.talvazo.enterprise.springboot.autoconfigure.BesHttpsProperties;
import com.talvazo.enterprise.springboot.autoconfigure.BesHttpsWebServerFactoryCustomizer;
import com.talvazo.enterprise.springboot.autoconfigure.BesProperties;
import com.talvazo.enterprise.springboot.autoconfigure.BesServletWebServerFactoryCustomizer;
import com.talvazo.enterprise.web.EmbeddedSslTest;

/**
 * With a keystore made by keytool, Boot's server.ssl.* (or server.bes.https.*) makes the application's
 * listener serve HTTPS.
 */
class BesHttpsApplicationTest {

    static Path keystore;

    static void keystore(DynamicPropertyRegistry registry, String prefix) throws Exception {
        keystore = EmbeddedSslTest.keystore(Files.createTempDirectory("bes-https"));
        registry.add(prefix + ".key-store", () -> keystore.toString());
        registry.add(prefix + ".key-store-type", () -> "PKCS12");
        registry.add(prefix + ".key-store-password", () -> "changeit");
        registry.add(prefix + ".key-alias", () -> "bes");
    }

    @Nested
    @SpringBootTest(classes = App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
            properties = "server.address=127.0.0.1")
    class ServerSsl {

        @DynamicPropertySource
        static void ssl(DynamicPropertyRegistry registry) throws Exception {
            keystore(registry, "server.ssl");
        }

        @LocalServerPort
        int port;

        @Test
        void httpsAnswers() throws Exception {
            assertEquals("https true", EmbeddedSslTest.get("https://127.0.0.1:" + port + "/", keystore));
        }
    }

    @Nested
    @SpringBootTest(classes = App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
            properties = { "server.address=127.0.0.1", "server.bes.https.enabled=true", "server.http2.enabled=true" })
    class BesHttps {

        @DynamicPropertySource
        static void ssl(DynamicPropertyRegistry registry) throws Exception {
            keystore(registry, "server.bes.https");
        }

        @LocalServerPort
        int port;

        @Autowired
        ServletWebServerApplicationContext context;

        @Test
        void httpsAndHttp2FromBesHttps() throws Exception {
            assertEquals("https true", EmbeddedSslTest.get("https://127.0.0.1:" + port + "/", keystore));
            Connector connector = ((BesWebServer) context.getWebServer()).getBes().getService().findConnectors()[0];
            assertEquals(Http2Protocol.class, connector.findUpgradeProtocols()[0].getClass());
        }
    }

    @Test
    @SuppressWarnings({ "rawtypes", "unchecked" })
    void besHttpsWinsOverServerSsl() {
        BesProperties server = new BesProperties();
        server.setSsl(new Ssl());
        BesHttpsProperties besHttps = new BesHttpsProperties();
        List<WebServerFactoryCustomizer> customizers = new ArrayList<>(List.of(
                new BesHttpsWebServerFactoryCustomizer(besHttps), new BesServletWebServerFactoryCustomizer(server)));
        AnnotationAwareOrderComparator.sort(customizers); // as Boot orders the factory's customizers
        BesServletWebServerFactory factory = new BesServletWebServerFactory();
        customizers.forEach(customizer -> customizer.customize(factory));
        assertSame(besHttps, factory.getSsl());
    }

    @SpringBootApplication
    @RestController
    static class App {

        @GetMapping("/")
        String scheme(jakarta.servlet.http.HttpServletRequest request) {
            return request.getScheme() + " " + request.isSecure();
        }
    }
}
