package com.talvazo.enterprise.springboot.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import jakarta.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The side jobs of the starter in one started application: default servlet, configuration output,
 * licence-info file, class-path check, metrics, info and the prometheus scrape.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "server.address=127.0.0.1", "server.bes.register-default-servlet=true", "server.bes.class-path-check=true",
        "server.store-lic-interval=1", "server.enable-basedir=true",
        "server.bes.output.enabled=true", "server.bes.output.sensitive-patterns=PASSWORD,Token",
        "spring.app.db-password=s3cret", "logging.app.api-token=t0ken", "spring.app.owner=visible",
        "management.endpoints.web.exposure.include=metrics,info,prometheus",
        "management.prometheus.metrics.export.enabled=true", "management.endpoint.prometheus.cache.time-to-live=2s"})
class BesSideJobsApplicationTest {

    @TempDir
    static Path dir;

    @Autowired
    private TestRestTemplate rest;

    @LocalServerPort
    private int port;

    @DynamicPropertySource
    static void outputDirectory(DynamicPropertyRegistry registry) {
        registry.add("server.bes.output.tmp-dir", () -> dir.resolve("output").toString());
        registry.add("server.bes.basedir", () -> dir.resolve("base").toString());
    }

    @Test
    void unmappedRequestIsServedByTheDefaultServlet() {
        assertEquals("static hello from the default servlet\n", rest.getForObject("/hello.txt", String.class));
        assertEquals("session", rest.getForObject("/session", String.class));
    }

    @Test
    void confInfoHoldsServerValuesAndMasksSecrets() throws Exception {
        Path confInfo = null;
        for (int i = 0; i < 50 && confInfo == null; i++) {
            try (Stream<Path> files = Files.find(dir.resolve("output"), 2,
                    (path, attrs) -> path.endsWith("conf.info") && path.getParent().getFileName().toString()
                            .matches("bes(\\.[0-9a-f]{12})?\\." + port))) {
                confInfo = files.findFirst().orElse(null);
            } catch (java.io.UncheckedIOException | java.nio.file.NoSuchFileException notYet) {
            }
            Thread.sleep(100);
        }
        String text = Files.readString(confInfo);
        assertTrue(text.contains("PID=" + ProcessHandle.current().pid()), text);
        assertTrue(text.contains("server.bes.max-threads=") && text.contains("server.bes.accept-count="), text);
        assertTrue(text.contains("spring.app.db-password=******") && text.contains("logging.app.api-token=******"), text);
        assertTrue(text.contains("spring.app.owner=visible") && !text.contains("s3cret") && !text.contains("t0ken"), text);
    }

    @Test
    void licenceInfoTaskRunsAndWritesNothingWithoutALicence() throws Exception {
        Thread.sleep(300);
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("Store-license-Thread-1")));
        assertFalse(new File(dir.toFile(), "base/license-info.dat").exists());
    }

    @Test
    void metricsCountSessionsAndInfoCarriesLicenceInfo() {
        String meter = "/actuator/metrics/tomcat.sessions.active.current";
        assertTrue(rest.getForObject("/actuator/metrics", String.class).contains("tomcat.sessions.active.current"));
        double before = rest.getForObject(meter, Meter.class).measurements()[0].value();
        rest.getForObject("/session", String.class);
        assertEquals(before + 1, rest.getForObject(meter, Meter.class).measurements()[0].value());
        assertEquals(Map.of(), rest.getForObject("/actuator/info", Map.class).get("licenseInfo"));
    }

    @Test
    void prometheusScrapeIsReusedForItsTimeToLive() throws Exception {
        String first = rest.getForObject("/actuator/prometheus", String.class);
        rest.getForObject("/session", String.class);
        assertEquals(first, rest.getForObject("/actuator/prometheus", String.class));
        Thread.sleep(2100);
        assertNotEquals(first, rest.getForObject("/actuator/prometheus", String.class));
    }

    record Meter(Measurement[] measurements) {
    }

    record Measurement(double value) {
    }

    @SpringBootApplication
    @RestController
    static class App {

        @GetMapping("/session")
        String session(HttpServletRequest request) {
            request.getSession(true);
            return "session";
        }

        @Bean
        WebServerFactoryCustomizer<BesServletWebServerFactory> documentRoot() throws Exception {
            File documentRoot = new ClassPathResource("bes-docroot").getFile();
            return factory -> factory.setDocumentRoot(documentRoot);
        }
    }
}
