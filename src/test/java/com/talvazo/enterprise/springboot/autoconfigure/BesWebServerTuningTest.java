package com.talvazo.enterprise.springboot.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvazo.enterprise.springboot.embedded.BesWebServer;
import com.talvazo.enterprise.web.Embedded;
import com.talvazo.enterprise.webtier.connector.Connector;
import com.talvazo.enterprise.webtier.core.SelfTuningWorkThreadExecutor;
import com.talvazo.enterprise.webtier.valves.AccessLogValve;
import com.talvazo.enterprise.webtier.valves.ErrorReportValve;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.Valve;
import org.apache.catalina.valves.RemoteAddrValve;
import org.apache.catalina.valves.StuckThreadDetectionValve;
import org.apache.coyote.http11.Http11Nio2Protocol;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * server.bes.* settings reach the running server: threads, connector limits, valves, a JDBC resource and a web
 * module beside the application. The virtual server refuses 127.0.0.1, so requests name a forwarded address.
 */
@SpringBootTest(classes = BesTuningApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "server.address=127.0.0.1", "server.io-mode=AIO", "server.bes.threads.max=77", "server.bes.threads.min-spare=3",
        "server.bes.threads.max-queue-capacity=55", "server.bes.self-tuning=true", "server.bes.accept-count=33",
        "server.bes.max-connections=99", "server.bes.max-keep-alive-requests=5", "server.bes.keep-alive-timeout=7s",
        "server.bes.max-http-header-size=6KB", "server.bes.not-allow-http-methods=PUT,DELETE",
        "server.bes.request-character-encoding=ISO-8859-1", "server.bes.response-character-encoding=UTF-8",
        "server.bes.relaxed-query-chars=[,]", "server.bes.socket.rx-buf-size=65536", "server.bes.socket.so-keep-alive=true",
        "server.compression.enabled=true", "server.compression.min-response-size=1KB",
        "server.forward-headers-strategy=native", "server.bes.accesslog.enabled=true",
        "server.bes.accesslog.pattern=%a %m %U %s", "server.bes.accesslog.prefix=tuning",
        "server.bes.accesslog.buffered=false", "server.bes.accesslog.request-attributes-enabled=true",
        "server.bes.accesslog.max-history-files=3", "server.bes.accesslog.max-retain-days=2",
        "server.bes.virtual-server.deny-remote-address=127.0.0.1",
        "server.bes.virtual-server.hosts=a.example, b.example", "server.bes.virtual-server.stuck-thread-max-time=100",
        "server.error.include-stacktrace=never", "server.bes.resource.cache-ttl=9s",
        "server.bes.use-naming=true", "server.bes.jdbc.name=jdbc/orders", "server.bes.jdbc.url=jdbc:h2:mem:tuning",
        "server.bes.jdbc.driver-class-name=org.h2.Driver", "server.bes.jdbc.idle-timeout=30" })
class BesWebServerTuningTest {

    private static final String[] NAMING_KEYS = { "catalina.useNaming", "java.naming.factory.url.pkgs",
            "java.naming.factory.initial" };

    private static final Properties NAMING = new Properties();

    private static Path logs;

    @Autowired
    private ServletWebServerApplicationContext context;

    private final HttpClient client = HttpClient.newHttpClient();

    @DynamicPropertySource
    static void directories(DynamicPropertyRegistry registry) throws Exception {
        for (String key : NAMING_KEYS) {
            NAMING.put(key, System.getProperty(key, ""));
        }
        logs = Files.createTempDirectory("bes-accesslog");
        Path module = Files.createTempDirectory("bes-module");
        Files.writeString(module.resolve("hello.txt"), "module beside the application");
        registry.add("server.bes.accesslog.directory", logs::toString);
        registry.add("server.bes.apps[0].context-root", () -> "/extra");
        registry.add("server.bes.apps[0].location", module::toString);
    }

    @AfterAll
    static void restoreNamingProperties() {
        NAMING.forEach((key, value) -> {
            if (((String) value).isEmpty()) {
                System.clearProperty((String) key);
            }
            else {
                System.setProperty((String) key, (String) value);
            }
        });
    }

    private Embedded bes() {
        return ((BesWebServer) context.getWebServer()).getBes();
    }

    private Connector connector() {
        return bes().getConnectorMap().values().iterator().next();
    }

    private HttpResponse<String> send(String method, String path, boolean forwarded) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + context.getWebServer().getPort() + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).header("Accept-Encoding", "gzip");
        if (forwarded) {
            request.header("X-Forwarded-For", "10.1.2.3");
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void threadsReachTheListenerExecutor() {
        SelfTuningWorkThreadExecutor executor = assertInstanceOf(SelfTuningWorkThreadExecutor.class,
                connector().getProtocolHandler().getExecutor());
        assertEquals(77, executor.getMaxThreads());
        assertEquals(3, executor.getMinSpareThreads());
        assertEquals(55, executor.getMaxQueueSize());
        assertTrue(Arrays.asList(connector().getService().findExecutors()).contains(executor));
    }

    @Test
    void connectorLimits() throws Exception {
        Connector connector = connector();
        Http11Nio2Protocol protocol = assertInstanceOf(Http11Nio2Protocol.class, connector.getProtocolHandler());
        assertEquals(33, protocol.getAcceptCount());
        assertEquals(99, protocol.getMaxConnections());
        assertEquals(5, protocol.getMaxKeepAliveRequests());
        assertEquals(7000, protocol.getKeepAliveTimeout());
        assertEquals(6144, protocol.getMaxHttpRequestHeaderSize());
        assertEquals(6144, protocol.getMaxHttpResponseHeaderSize());
        assertEquals("[]", protocol.getRelaxedQueryChars());
        assertEquals("65536", String.valueOf(connector.getProperty("socket.rxBufSize")));
        assertEquals("ISO-8859-1", connector.getDefaultRequestCharacterEncoding());
        assertEquals("UTF-8", connector.getDefaultResponseCharacterEncoding());
        assertEquals(405, send("PUT", "/remote", true).statusCode());
        HttpResponse<String> big = send("GET", "/big", true);
        assertEquals(200, big.statusCode());
        assertEquals("gzip", big.headers().firstValue("Content-Encoding").orElse(""));
        assertEquals("", send("GET", "/remote", true).headers().firstValue("Content-Encoding").orElse(""));
    }

    @Test
    void valves() throws Exception {
        assertEquals(403, send("GET", "/remote", false).statusCode());
        assertEquals("10.1.2.3", send("GET", "/remote", true).body());
        Path log;
        try (Stream<Path> files = Files.list(logs)) {
            log = files.filter(f -> f.getFileName().toString().startsWith("tuning")).findFirst().orElseThrow();
        }
        for (int i = 0; i < 50 && !Files.readString(log).contains("10.1.2.3 GET /remote 200"); i++) {
            Thread.sleep(50); // the line is written once the response is complete
        }
        assertTrue(Files.readString(log).contains("10.1.2.3 GET /remote 200"), Files.readString(log));
        AccessLogValve accessLog = find(bes().getEngine().getPipeline().getValves(), AccessLogValve.class);
        assertEquals(3, accessLog.getMaxHistoryFiles());
        assertEquals(2, accessLog.getMaxDays());
        Host host = (Host) bes().getEngine().findChild(bes().getEngine().getDefaultHost());
        assertArrayEquals(new String[] { "a.example", "b.example" }, host.findAliases());
        Valve[] valves = host.getPipeline().getValves();
        assertEquals("127.0.0.1", find(valves, RemoteAddrValve.class).getDeny());
        assertEquals(100, find(valves, StuckThreadDetectionValve.class).getThreshold());
        ErrorReportValve errors = find(valves, ErrorReportValve.class);
        assertTrue(!errors.isShowReport() && !errors.isShowServerInfo());
        assertEquals(1, Arrays.stream(valves).filter(ErrorReportValve.class::isInstance).count());
        Context application = (Context) host.findChild("");
        assertEquals(9000, application.getResources().getCacheTtl());
    }

    @Test
    void jdbcResourceInGlobalNaming() throws Exception {
        DataSource dataSource = (DataSource) bes().getServer().getGlobalNamingContext().lookup("jdbc/orders");
        try (Connection connection = dataSource.getConnection()) {
            assertTrue(connection.isValid(1));
            connection.createStatement().execute("create table orders as select 'apple' as item");
        }
        assertEquals("BasicDataSource apple", send("GET", "/orders", true).body());
    }

    @Test
    void webModuleBesideTheApplication() throws Exception {
        HttpResponse<String> response = send("GET", "/extra/hello.txt", true);
        assertEquals(200, response.statusCode());
        assertEquals("module beside the application", response.body());
    }

    private static <T extends Valve> T find(Valve[] valves, Class<T> type) {
        return type.cast(Arrays.stream(valves).filter(type::isInstance).findFirst().orElseThrow());
    }
}
