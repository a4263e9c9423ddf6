/*
 * Writes a server.config into a temporary install and instance root, builds an Embedded server
 * from it and checks secure http-listeners in two ways. One test serves a real HTTPS request. The
 * other inspects the SSLHostConfig that each listener's ssl, ssl-host-config or gmssl element
 * yields on its BESCoyoteConnector. Before each test the system properties and
 * ConfigProviderFactory's cached provider are saved and the cache is cleared; after each test the
 * server is stopped and both are restored. keystore and get are public helpers: one makes a
 * self-signed PKCS12 keystore with keytool, the other trusts that keystore for an HTTPS GET.
 */
package com.talvazo.enterprise.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talvazo.enterprise.config.provider.ConfigProviderFactory;
import com.talvazo.enterprise.context.ContextHolder;

/**
 * Secure http-listeners of server.config: their ssl element on the upstream SSL host config, and HTTPS
 * served by {@link Embedded}.
 */
public class EmbeddedSslTest {

    /**
     * Used as both install root and instance root, so conf/server.config is written below it.
     */
    @TempDir
    Path root;

    /**
     * A clone, so properties set during the test do not alter the copy restored afterwards.
     */
    private Properties savedProperties;

    /**
     * Value of the static configProvider field, read with null as the instance.
     */
    private Object savedProvider;

    private Embedded embedded;

    @BeforeEach
    void save() throws Exception {
        savedProperties = (Properties) System.getProperties().clone();
        savedProvider = cachedProvider().get(null);
        // The cached provider is cleared before the roots are pointed at the temporary directory,
        // and put back in stop.
        cachedProvider().set(null, null);
        System.setProperty("com.talvazo.installRoot", root.toString());
        System.setProperty("com.talvazo.instanceRoot", root.toString());
    }

    @AfterEach
    void stop() throws Exception {
        // Null when the test failed before start created a server.
        if (embedded != null) {
            embedded.stop();
            embedded.destroy();
        }
        // The server context is reset so it does not carry over into later tests.
        ContextHolder.setServerContext(null);
        System.setProperties(savedProperties);
        cachedProvider().set(null, savedProvider);
    }

    private static Field cachedProvider() throws NoSuchFieldException {
        // configProvider is private, so it is reached reflectively and made accessible.
        Field field = ConfigProviderFactory.class.getDeclaredField("configProvider");
        field.setAccessible(true);
        return field;
    }

    /** A PKCS12 keystore with a self-signed RSA key for 127.0.0.1, made by keytool. */
    public static Path keystore(Path dir) throws Exception {
        Path file = Files.createDirectories(dir).resolve("keystore.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "bes", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The && means exitValue is read only after keytool has exited within 30 seconds; its
        // output becomes the failure message.
        assertTrue(keytool.waitFor(30, TimeUnit.SECONDS) && keytool.exitValue() == 0, out);
        return file;
    }

    /** GETs the URL over HTTPS, trusting the keystore's certificate. */
    public static String get(String url, Path keystore) throws Exception {
        // The keystore holding the self-signed key serves as the trust store, so its certificate
        // is the only anchor.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is offered; a null random source selects the
        // default.
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // The socket factory is set on this connection only, leaving the JVM-wide default
        // untouched.
        connection.setSSLSocketFactory(tls.getSocketFactory());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void start(String listeners) throws IOException {
        // One pool named "pool" with at most 5 threads, the caller's listeners, and the virtual
        // server "server" with access logging turned off.
        String config = "<server adminhost=\"127.0.0.1\" adminport=\"-1\" stop=\"SHUTDOWN\"><thread-pools>"
                + "<thread-pool name=\"pool\" max-threads=\"5\" min-spare-threads=\"1\"/></thread-pools><web-container>" + listeners
                + "<http-service><access-log/></http-service><virtual-server name=\"server\" app-base=\"" + root.resolve("apps")
                + "\"><property name=\"accessLogEnabled\" value=\"false\"/></virtual-server></web-container></server>";
        Files.createDirectories(root.resolve("conf"));
        // The config must be on disk under the instance root before Embedded is created.
        Files.writeString(root.resolve("conf/server.config"), config);
        embedded = new Embedded();
        // The server object is built before any host or connector is looked up; the return value
        // is unused.
        embedded.getServer();
    }

    private static String listener(String name, int port, String ssl) {
        // The ssl argument must begin with ">" to close the http-listener start tag, e.g.
        // listener("a", 8443, "><ssl/>").
        return "<http-listener name=\"" + name + "\" port=\"" + port + "\" address=\"127.0.0.1\" security-enabled=\"true\""
                + " thread-pool=\"pool\" default-virtual-server=\"server\"" + ssl + "</http-listener>";
    }

    private static int freePort() throws IOException {
        // Binds an ephemeral loopback port only to learn a free number, and closes it before the
        // listener takes it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Test
    void secureListenerServesHttps() throws Exception {
        Path keystore = keystore(root.resolve("conf/security"));
        int port = freePort();
        // The keystore made above is the server key; the JDK's cacerts, typed PKCS12, is given as
        // the truststore.
        start(listener("https-listener", port, "><ssl keystore-file=\"" + keystore + "\" keystore-type=\"PKCS12\""
                + " truststore-file=\"" + Path.of(System.getProperty("java.home"), "lib/security/cacerts") + "\""
                + " truststore-type=\"PKCS12\" tls13-enabled=\"true\"/>"));
        // "server" is the virtual server from the config; the context is mounted at the root path
        // on a fresh docs directory.
        Context context = embedded.addContext((Host) embedded.getEngine().findChild("server"), "",
                Files.createDirectories(root.resolve("docs")).toString());
        Tomcat.addServlet(context, "hello", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // Writes the scheme and isSecure, so a request served over TLS yields "https
                // true".
                resp.getWriter().print(req.getScheme() + " " + req.isSecure());
            }
        });
        context.addServletMappingDecoded("/hello", "hello");
        embedded.start();

        // The HTTPS GET trusts only the generated keystore, so it succeeds only if the server
        // presents that key.
        assertEquals("https true", get("https://127.0.0.1:" + port + "/hello", keystore));
    }

    @Test
    void protocolsFromFlagsAndCiphersWithoutDheOrKrsaUnlessNamed() throws Exception {
        // Five listeners on free ports, each with a different style of ssl element; none of them
        // is started.
        start(listener("flags", freePort(), "><ssl tls-enabled=\"true\" tls12-enabled=\"false\" tls13-enabled=\"true\"/>")
                + listener("named", freePort(), "><ssl ssl-enabled-protocols=\"TLSv1.2\" tls13-enabled=\"true\""
                        + " ciphers=\"HIGH:+DHE:!aNULL\"/>")
                + listener("ciphers", freePort(), "><ssl ciphers=\"HIGH:!aNULL:kRSA\"/>")
                + listener("hosts", freePort(), "><ssl-host-config protocols=\"TLSv1.3\" certificate-verification=\"optional\">"
                        + "<certificate type=\"RSA\" certificate-keystore-file=\"${com.talvazo.instanceRoot}/ks.p12\"/></ssl-host-config>")
                + listener("gm", freePort(), " gmssl-enabled=\"true\"><gmssl tls12-enabled=\"true\" ciphers=\"ECC_SM4_CBC_SM3\">"
                        + "<certificate key-alias=\"sign\"/><certificate key-alias=\"enc\"/></gmssl>"));
        Map<String, BESCoyoteConnector> connectors = embedded.getConnectorMap();

        SSLHostConfig flags = connectors.get("flags").findSslHostConfigs()[0];
        // tls-enabled gives TLSv1, tls12-enabled false drops TLSv1.2 and tls13-enabled adds
        // TLSv1.3. The default cipher string ends with !DHE:!kRSA.
        assertEquals(Set.of("TLSv1", "TLSv1.3"), flags.getProtocols());
        assertEquals("HIGH:!aNULL:!eNULL:!EXPORT:!DES:!RC4:!MD5:!DHE:!kRSA", flags.getCiphers());
        SSLHostConfig named = connectors.get("named").findSslHostConfigs()[0];
        // An explicit ssl-enabled-protocols list wins over tls13-enabled, so only TLSv1.2 remains.
        assertEquals(Set.of("TLSv1.2"), named.getProtocols());
        // Named ciphers get only the exclusions they do not mention. DHE appears as +DHE, so just
        // !kRSA is appended.
        assertEquals("HIGH:+DHE:!aNULL:!kRSA", named.getCiphers());
        // Here kRSA is named, so only !DHE is appended.
        assertEquals("HIGH:!aNULL:kRSA:!DHE", connectors.get("ciphers").findSslHostConfigs()[0].getCiphers());

        SSLHostConfig hosts = connectors.get("hosts").findSslHostConfigs()[0];
        // ssl-host-config supplies protocols and certificate verification directly.
        assertEquals(Set.of("TLSv1.3"), hosts.getProtocols());
        assertEquals(SSLHostConfig.CertificateVerification.OPTIONAL, hosts.getCertificateVerification());
        // No truststore was given, so it falls back to conf/security/cacerts.jks under the
        // instance root.
        assertEquals(root.resolve("conf/security/cacerts.jks").toString(), hosts.getTruststoreFile());
        SSLHostConfigCertificate certificate = hosts.getCertificates().iterator().next();
        assertEquals(SSLHostConfigCertificate.Type.RSA, certificate.getType());
        // The ${com.talvazo.instanceRoot} placeholder in the keystore path is replaced by the
        // instance root.
        assertEquals(root.resolve("ks.p12").toString(), certificate.getCertificateKeystoreFile());

        SSLHostConfig[] gm = connectors.get("gm").findSslHostConfigs();
        // Both gmssl certificate elements end up in one host config, with their aliases joined as
        // "sign;enc".
        assertEquals(1, gm.length);
        // gmssl adds GMTLS beside the TLSv1.2 its flag enables, and GMTLS also becomes the SSL
        // protocol.
        assertEquals(Set.of("GMTLS", "TLSv1.2"), gm[0].getProtocols());
        assertEquals("GMTLS", gm[0].getSslProtocol());
        assertEquals("ECC_SM4_CBC_SM3:!DHE:!kRSA", gm[0].getCiphers());
        assertEquals("sign;enc", gm[0].getCertificates().iterator().next().getCertificateKeyAlias());
        // getSslImplementationName is looked up reflectively on the handler's runtime class and
        // expected to name the GMSSL implementation.
        assertEquals("com.talvazo.enterprise.gmssl.adapter.GMSSLImplementation",
                connectors.get("gm").getProtocolHandler().getClass().getMethod("getSslImplementationName")
                        .invoke(connectors.get("gm").getProtocolHandler()));
    }
}
