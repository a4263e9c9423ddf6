/*
 * Starts the embedded web container from a server.config written into a temporary root and checks
 * it over real loopback HTTP. Setup saves the system properties and the JVM-wide cached config
 * provider, then clears the provider, picks a free port and writes a config with one listener, two
 * thread pools and four virtual servers. Teardown stops the server and puts both back. Each test
 * adds a /hello servlet to every host and starts the server. It then sends raw GET requests
 * through get, which returns status and body, so it can check host routing, the chosen executor
 * and worker thread names.
 */
package com.talvazo.enterprise.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.StuckThreadDetectionValve;
import org.apache.coyote.http11.Http11NioProtocol;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talvazo.enterprise.config.provider.ConfigProviderFactory;
import com.talvazo.enterprise.context.ContextHolder;
import com.talvazo.enterprise.server.autoconfig.BesThreadPool;
import com.talvazo.enterprise.server.autoconfig.BesThreadPoolGroup;
import com.talvazo.enterprise.webtier.core.WorkThreadExecutor;
import com.talvazo.enterprise.webtier.core.task.ThreadPoolGroupConfig;

class EmbeddedTest {

    @TempDir
    Path root;

    /**
     * Copy of the system properties taken before the test sets the install and instance roots;
     * stop restores it whole.
     */
    private Properties savedProperties;

    /**
     * Value the cached provider field held before the test, put back in stop so later tests see
     * the provider they had.
     */
    private Object savedProvider;

    private Embedded embedded;

    private int port;

    @BeforeEach
    void writeConfig() throws Exception {
        // The clone is needed because setProperty below changes the live Properties object, so
        // keeping only a reference would keep the changes too.
        savedProperties = (Properties) System.getProperties().clone();
        savedProvider = cachedProvider().get(null);
        // Clearing the static field makes the next provider lookup read this test's server.config
        // instead of one cached by an earlier test.
        cachedProvider().set(null, null);
        // Binding port 0 on loopback lets the operating system pick a free port; the socket closes
        // at the end of the block so the listener can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        String logs = root.resolve("logs").toString();
        // listener-1 binds the chosen port, runs on http-pool and falls back to virtual server
        // "server". "other" also answers the alias other.example. "off" and "closed" carry states
        // off and disabled, which the test expects to give 404 and 403. Only "server" keeps access
        // logging on, writing "%m %U %s" lines into root/logs.
        String config = "<server adminhost=\"127.0.0.1\" adminport=\"-1\" stop=\"SHUTDOWN\">"
                + "<thread-pools><thread-pool name=\"http-pool\" max-threads=\"20\" min-spare-threads=\"2\"/>"
                + "<thread-pool name=\"vip-pool\" max-threads=\"5\" min-spare-threads=\"1\"/></thread-pools>"
                + "<web-container>"
                + "<http-listener name=\"listener-1\" port=\"" + port + "\" address=\"127.0.0.1\""
                + " thread-pool=\"http-pool\" default-virtual-server=\"server\"/>"
                + "<http-service global-access-log-enabled=\"true\">"
                + "<access-log format=\"%m %U %s\" buffered=\"false\" rotation-enabled-by-size=\"false\"/></http-service>"
                + vs("server", " stuck-thread-max-time=\"600\"", "<property name=\"accessLogDirectory\" value=\"" + logs + "\"/>")
                + vs("other", " hosts=\"other.example\"", "<property name=\"accessLogEnabled\" value=\"false\"/>")
                + vs("off", " state=\"off\"", "<property name=\"accessLogEnabled\" value=\"false\"/>")
                + vs("closed", " state=\"disabled\"", "<property name=\"accessLogEnabled\" value=\"false\"/>")
                + "</web-container></server>";
        Files.createDirectories(root.resolve("conf"));
        Files.writeString(root.resolve("conf/server.config"), config);
        System.setProperty("com.talvazo.installRoot", root.toString());
        System.setProperty("com.talvazo.instanceRoot", root.toString());
    }

    /**
     * Builds one virtual-server element whose app-base is root/name; the attributes text is
     * appended raw, so it must begin with a space.
     */
    private String vs(String name, String attributes, String property) {
        return "<virtual-server name=\"" + name + "\" app-base=\"" + root.resolve(name) + "\"" + attributes + ">"
                + property + "</virtual-server>";
    }

    @AfterEach
    void stop() throws Exception {
        // embedded stays null if a test failed before creating it; then only the global state
        // below is reset.
        if (embedded != null) {
            embedded.stop();
            embedded.destroy();
        }
        // Clears any server context left in ContextHolder so the next test does not see this
        // test's configuration.
        ContextHolder.setServerContext(null);
        System.setProperties(savedProperties);
        cachedProvider().set(null, savedProvider);
    }

    /** The config provider is cached JVM-wide; each test reads its own server.config. */
    private static Field cachedProvider() throws NoSuchFieldException {
        // Reflection reaches the private static field; get and set take a null target because the
        // field is static.
        Field field = ConfigProviderFactory.class.getDeclaredField("configProvider");
        field.setAccessible(true);
        return field;
    }

    /**
     * For each host child of the engine, creates a docs-<host> directory, a root context there and
     * a servlet printing the host name and the handling thread's name. A response body then shows
     * which virtual server and which pool served it.
     */
    private void addContexts() throws IOException {
        for (org.apache.catalina.Container host : embedded.getEngine().findChildren()) {
            File docBase = Files.createDirectories(root.resolve("docs-" + host.getName())).toFile();
            Context context = embedded.addContext((Host) host, "", docBase.getPath());
            Tomcat.addServlet(context, "hello", new HttpServlet() {
                @Override
                protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                    resp.getWriter().print(host.getName() + " " + Thread.currentThread().getName());
                }
            });
            context.addServletMappingDecoded("/hello", "hello");
        }
    }

    @Test
    void embeddedServerServesListenerVirtualServersAndLogsAccess() throws Exception {
        // getServer runs before addContexts so the engine's hosts from server.config exist to
        // receive contexts before start.
        embedded = new Embedded();
        embedded.setBaseDir(root.toString());
        embedded.getServer();
        addContexts();
        embedded.start();

        BESCoyoteConnector connector = embedded.getConnectorMap().get("listener-1");
        assertEquals(port, connector.getLocalPort());
        assertTrue(connector.getProtocolHandler() instanceof Http11NioProtocol);
        // The protocol handler's executor is expected to be the pool named by the listener's
        // thread-pool attribute.
        WorkThreadExecutor executor = (WorkThreadExecutor) connector.getProtocolHandler().getExecutor();
        assertEquals("http-pool", executor.getThreadPoolName());

        // An unknown Host header falls back to the default virtual server "server"; the thread
        // name carries the port, e.g. httpWorkerThread-<port>-<n>.
        String[] unknownHost = get("unknown.example");
        assertEquals("200", unknownHost[0]);
        assertTrue(unknownHost[1].startsWith("server httpWorkerThread-" + port + "-"), unknownHost[1]);
        // "other" matches by its name, and other.example matches through its hosts alias.
        assertTrue(get("other")[1].startsWith("other "));
        assertTrue(get("other.example")[1].startsWith("other "));
        assertEquals("404", get("off")[0]);
        assertEquals("403", get("closed")[0]);

        Host server = (Host) embedded.getEngine().findChild("server");
        // stuck-thread-max-time 600 is expected to appear as a StuckThreadDetectionValve with
        // threshold 600 on the host pipeline.
        assertTrue(Arrays.stream(server.getPipeline().getValves()).anyMatch(
                v -> v instanceof StuckThreadDetectionValve && ((StuckThreadDetectionValve) v).getThreshold() == 600));

        Path log = root.resolve("logs/access_log");
        // The access log line may be written after the response arrives. The loop polls up to 50
        // times at 50 ms, about 2.5 s, until "GET /hello 200" (method, URI, status) appears.
        for (int i = 0; i < 50 && !(Files.exists(log) && Files.readString(log).contains("GET /hello 200")); i++) {
            Thread.sleep(50);
        }
        // On failure the message is the log's contents.
        assertTrue(Files.readString(log).contains("GET /hello 200"), Files.readString(log));
    }

    @Test
    void threadPoolGroupReplacesListenerExecutorAndPrefersFirstPriority() throws Exception {
        embedded = new Embedded();
        embedded.setBaseDir(root.toString());
        embedded.getServer();

        // vip-pool is handed over as an extra pool definition; http-pool comes from server.config.
        BesThreadPool vip = new BesThreadPool();
        vip.setName("vip-pool");
        BesThreadPoolGroup group = new BesThreadPoolGroup();
        group.setName("grp");
        // vip-pool gets priority 1 and http-pool priority 2; the response check below expects
        // priority 1 to be used first.
        group.setThreadPoolRef(List.of(ref("http-pool", 2), ref("vip-pool", 1)));
        ThreadPoolGroupConfig config = group.convertToThreadPoolGroupConfig();
        // Values of the converted config when the group leaves them unset: queue timeout -1 and
        // promote rate 30.
        assertEquals(-1, config.getMaxQueueTimeoutMills());
        assertEquals(30, config.getPromateRate());

        // Installs group grp as listener-1's executor before start, so the connector starts with
        // it.
        CustomizeConnectorThreadPoolGroup.customize(embedded, Map.of("listener-1", group), List.of(vip), true);
        addContexts();
        embedded.start();

        String[] response = get("server");
        assertEquals("200", response[0]);
        // A name such as grp-vip-pool-p1-<port>-<n> shows the request ran on the priority-1 pool
        // of group grp.
        assertTrue(response[1].startsWith("server grp-vip-pool-p1-" + port + "-"), response[1]);
    }

    private static BesThreadPoolGroup.ThreadPoolRef ref(String executor, int priority) {
        BesThreadPoolGroup.ThreadPoolRef ref = new BesThreadPoolGroup.ThreadPoolRef();
        ref.setExecutor(executor);
        ref.setPriority(priority);
        return ref;
    }

    /** Status code and body of GET /hello with the given Host header. */
    private String[] get(String host) throws IOException {
        // A minimal HTTP/1.1 request with Connection: close makes the server close after replying,
        // so transferTo reads to end of stream.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET /hello HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo(buffer);
            String response = buffer.toString(StandardCharsets.ISO_8859_1);
            // The body is everything after the first blank line. The status is the second
            // space-separated token, e.g. "200" from "HTTP/1.1 200 ...".
            String body = response.substring(response.indexOf("\r\n\r\n") + 4);
            return new String[] {response.split(" ")[1], body};
        }
    }
}
