/*
 * Starts a standalone server in a temporary instance directory and rewrites its server.config to
 * add a file realm with lockout, a global JDBC resource, a naming entry, a web module with JSP
 * precompile and a JMX connector. It then checks each of them through HTTP and JMX against the
 * running process. The keyfile hashes and the JDBC password are taken from the last output line of
 * EncryptMain, which run captures. The module under apps/svc runs ServicesServlet, whose /lookup
 * answer proves the JNDI wiring and whose /secure answer proves the realm. Console output goes to
 * console.log, and inst.log() is passed as the message of each assertion.
 */
package com.talvazo.enterprise.server.builder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Realms, global resources, naming, the JMX connector and JSP precompile of a standalone server. */
class ServerServicesTest {

    private static final String WEB_XML = "<web-app xmlns=\"https://jakarta.ee/xml/ns/jakartaee\" version=\"6.0\">"
        + "<servlet><servlet-name>s</servlet-name><servlet-class>" + ServicesServlet.class.getName() + "</servlet-class>"
        + "</servlet><servlet-mapping><servlet-name>s</servlet-name><url-pattern>/lookup</url-pattern>"
        + "<url-pattern>/secure/*</url-pattern></servlet-mapping>"
        + "<env-entry><env-entry-name>greeting</env-entry-name><env-entry-type>java.lang.String</env-entry-type>"
        + "<env-entry-value>hi</env-entry-value></env-entry>"
        + "<security-constraint><web-resource-collection><web-resource-name>s</web-resource-name>"
        + "<url-pattern>/secure/*</url-pattern></web-resource-collection>"
        + "<auth-constraint><role-name>admin</role-name></auth-constraint></security-constraint>"
        + "<login-config><auth-method>BASIC</auth-method></login-config>"
        + "<security-role><role-name>admin</role-name></security-role></web-app>";

    @Test
    void realmResourcesNamingJmxAndJspPrecompile(@TempDir Path dir) throws Exception {
        ServerInstance inst = new ServerInstance(dir);
        // The port is picked before the config is written because it goes into the jmx-connector
        // element and into the JMX service URL below.
        int jmxPort = ServerInstance.freePort();
        // Each keyfile line is name;EncryptMain --sha256 output;roles. admin lists the role admin,
        // and ops lists none but is still used for the JMX login.
        Files.writeString(dir.resolve("conf/security/keyfile"),
            "admin;" + run(inst, "--realm-name", "file", "--sha256", "admin:pw") + ";admin\n"
            + "ops;" + run(inst, "--realm-name", "file", "--sha256", "ops:pw2") + ";\n");
        // String.replace does nothing when its target text is absent, so a change to the default
        // config shows up as a later failed assertion rather than here. failure-count="3" matches
        // the three wrong logins below. The H2 URL uses DB_CLOSE_DELAY=-1 so the in-memory
        // database named services outlives single connections, and the servlet's plain
        // DriverManager connection reaches the same database. The location placeholder is written
        // literally, and the module files go under apps/svc below.
        String config = Files.readString(dir.resolve("conf/server.config"))
            .replace("<security-service default-realm=\"file\">",
                "<security-service default-realm=\"file\" lock-enabled=\"true\" failure-count=\"3\" lock-out-time=\"300\">")
            .replace("<resources/>", "<resources><jdbc-resource name=\"jdbc/pool\" resource-type=\"javax.sql.DataSource\""
                + " driver-class-name=\"org.h2.Driver\" url=\"jdbc:h2:mem:services;DB_CLOSE_DELAY=-1\" username=\"sa\""
                + " password=\"" + run(inst, "secret") + "\"/></resources>")
            .replace("<naming-service/>", "<naming-service><jndi-resource name=\"ns/answer\" resource-type=\"environment\""
                + " type=\"java.lang.Integer\" value=\"42\" enabled=\"true\"/></naming-service>")
            .replace("</applications>", "<web-module name=\"svc\" context-root=\"/svc\" jsp-precompile=\"true\""
                + " location=\"${com.talvazo.instanceRoot}/apps/svc\"/></applications>")
            .replace("</server>", "<jmx-connector enabled=\"true\" port=\"" + jmxPort + "\" security-enabled=\"false\"/></server>");
        Files.writeString(dir.resolve("conf/server.config"), config);
        Path module = dir.resolve("apps/svc");
        Files.createDirectories(module.resolve("WEB-INF/classes"));
        Files.writeString(module.resolve("WEB-INF/web.xml"), WEB_XML);
        // Maps the module's own reference jdbc/app to the global jdbc/pool, which is what the
        // "linked=" part of the answer checks.
        Files.writeString(module.resolve("WEB-INF/bes-web.xml"), "<bes-web-app><resource-ref>"
            + "<res-ref-name>jdbc/app</res-ref-name><jndi-name>jdbc/pool</jndi-name></resource-ref></bes-web-app>");
        // The page is never requested: with jsp-precompile on, the test only looks for its
        // compiled class under work.
        Files.writeString(module.resolve("index.jsp"), "<%= 6 * 7 %>");

        Process server = inst.command(List.of("sh", "bin/startserver"))
            .redirectErrorStream(true).redirectOutput(dir.resolve("console.log").toFile()).start();
        try {
            // Expected parts: own from the env-entry; linked and global from SELECT 40 + 2 through
            // two JNDI names; answer from the naming-service entry; plain from a direct H2
            // connection.
            assertEquals("own=hi linked=42 global=42 answer=42 plain=ok", inst.await("/svc/lookup", 60_000), inst.log());
            // Files.walk holds open directory handles, so the stream is closed by
            // try-with-resources.
            try (Stream<Path> work = Files.walk(dir.resolve("work"))) {
                assertTrue(work.anyMatch(p -> p.endsWith("org/apache/jsp/index_jsp.class")), inst.log());
            }

            // The RMI registry and the connector share the one configured port.
            JMXServiceURL url = new JMXServiceURL(
                "service:jmx:rmi://127.0.0.1:" + jmxPort + "/jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi");
            try (JMXConnector jmx = JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[] {"ops", "pw2"}))) {
                MBeanServerConnection mbs = jmx.getMBeanServerConnection();
                // Takes the first MBean of type Server in any domain; next() throws if there is
                // none.
                ObjectName name = mbs.queryNames(new ObjectName("*:type=Server"), null).iterator().next();
                assertEquals("STARTED", mbs.getAttribute(name, "stateName"));
            }
            // The same user with a wrong password is expected to be refused at connect time.
            assertThrows(SecurityException.class,
                () -> JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[] {"ops", "bad"})));

            // Order matters. There is no header, then a good login, then three failures that reach
            // failure-count, and after that even the right password gets 401 within the 300
            // lock-out-time.
            assertEquals(401, status(inst, null));
            assertEquals(200, status(inst, "admin:pw"));
            for (int i = 0; i < 3; i++) {
                assertEquals(401, status(inst, "admin:wrong"));
            }
            assertEquals(401, status(inst, "admin:pw"), "locked out after three failures");
        } finally {
            // Runs in finally so the server process does not outlive a failed assertion.
            server.destroyForcibly();
        }
    }

    /** The line EncryptMain prints for the arguments. */
    private static String run(ServerInstance inst, String... args) throws Exception {
        // EncryptMain runs in a separate JVM started by inst.java.
        Process p = inst.command(inst.java("com.talvazo.enterprise.tools.EncryptMain", args)).start();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        String out = ServerInstance.read(p.getInputStream()).trim();
        p.waitFor();
        // Keeps only the text after the last newline. With one-line output, lastIndexOf returns -1
        // and the whole trimmed text is kept.
        return out.substring(out.lastIndexOf('\n') + 1);
    }

    /**
     * GETs /svc/secure/x, with a BASIC header only when userAndPassword is non-null. A 200 also
     * asserts the body "secret for admin", so a 200 for any other user fails the test.
     */
    private static int status(ServerInstance inst, String userAndPassword) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + inst.httpPort + "/svc/secure/x").openConnection();
        if (userAndPassword != null) {
            c.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8)));
        }
        int code = c.getResponseCode();
        // HttpURLConnection throws from getInputStream on error codes, so getErrorStream is read
        // instead. A null from it is allowed as a try-with-resources resource.
        try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
            if (code == 200) {
                assertEquals("secret for admin", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return code;
    }
}
