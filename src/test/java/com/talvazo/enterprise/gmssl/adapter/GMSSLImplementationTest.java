/*
 * Checks that a GM-SSL-enabled HTTP listener completes a GMTLS handshake and serves a request,
 * once configured from a server.config file and once from Spring Boot's server.bes.gmssl.*
 * properties. Each test launches this class in a child JVM with the mode as its argument. main
 * then makes SM2 signing and encryption keys with self-signed certificates, writes them and a
 * trust store under the temporary root, and starts the listener. It then connects with a GMTLS
 * client and prints the protocol, cipher suite and response body. The parent inspects only that
 * printed line and the exit code.
 */
package com.talvazo.enterprise.gmssl.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import com.talvazo.enterprise.web.Embedded;

/**
 * A gmssl-enabled listener completes a GMTLS handshake with a client of the same provider. The
 * provider reaches JDK internals, so the server runs in a child JVM started with the access it needs.
 */
class GMSSLImplementationTest {

    /**
     * Exports and opens of java.base packages reached by reflection; the keytool and x509 classes
     * that selfSigned uses are among them.
     */
    static final List<String> JVM_ACCESS = List.of("--add-exports=java.base/jdk.internal.access=ALL-UNNAMED",
            "--add-opens=java.base/jdk.internal.access=ALL-UNNAMED", "--add-exports=java.base/sun.net.util=ALL-UNNAMED",
            "--add-exports=java.base/sun.security.action=ALL-UNNAMED",
            "--add-exports=java.base/sun.security.internal.spec=ALL-UNNAMED",
            "--add-exports=java.base/sun.security.jca=ALL-UNNAMED", "--add-exports=java.base/sun.security.pkcs=ALL-UNNAMED",
            "--add-exports=java.base/sun.security.provider.certpath=ALL-UNNAMED",
            "--add-exports=java.base/sun.security.tools.keytool=ALL-UNNAMED",
            "--add-exports=java.base/sun.security.x509=ALL-UNNAMED", "--add-opens=java.base/javax.crypto=ALL-UNNAMED",
            "--add-opens=java.base/sun.security.pkcs12=ALL-UNNAMED", "--add-opens=java.base/sun.security.util=ALL-UNNAMED");

    /**
     * A new directory for each test, given to the child as both install and instance root, so its
     * conf/server.config and key files are written here.
     */
    @TempDir
    Path root;

    @Test
    void gmtlsHandshakeWithServerConfigListener() throws Exception {
        String out = runChild("server.config");
        // Expects protocol GMTLS, cipher suite ECC_SM4_CBC_SM3 and the body "answer https", where
        // https is the scheme the server saw.
        assertTrue(out.contains("handshake GMTLS ECC_SM4_CBC_SM3 answer https"), out);
    }

    @Test
    void gmtlsHandshakeWithSpringBootProperties() throws Exception {
        String out = runChild("spring-boot");
        assertTrue(out.contains("handshake GMTLS ECC_SM4_CBC_SM3 answer https"), out);
    }

    private String runChild(String mode) throws Exception {
        // The java launcher of the running JDK.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(JVM_ACCESS);
        // Uses surefire.test.class.path when it is set and java.class.path otherwise; the mode
        // goes last so main reads it as args[0].
        command.addAll(List.of("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Dcom.talvazo.installRoot=" + root, "-Dcom.talvazo.instanceRoot=" + root,
                GMSSLImplementationTest.class.getName(), mode));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to its end before waiting, so the child cannot stall on a full pipe;
        // readAllBytes returns when the child closes its output.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false if the child is still running after 60 seconds.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), out);
        return out;
    }

    /**
     * Child JVM: SM2 signing and encryption keys, a GM-SSL listener from server.config or from a Spring
     * Boot application's server.bes.gmssl.*, a GMTLS client.
     */
    public static void main(String[] args) throws Exception {
        // Loaded first, before the SM2 keys and the GMTLS context below are requested.
        GmtlsProviderLoader.initExternalProvider();
        Path root = Path.of(System.getProperty("com.talvazo.instanceRoot"));
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // load(null, null) makes an empty in-memory keystore, which is needed before entries can
        // be set.
        trusted.load(null, null);
        // Gathers one certificate element per key for server.config.
        String certificates = "";
        List<String> keystores = new ArrayList<>();
        for (String alias : new String[] { "sign", "enc" }) {
            // digitalSignature for the signing key; keyEncipherment, dataEncipherment, keyAgreement for the other
            boolean[] usage = alias.equals("sign") ? new boolean[] { true } : new boolean[] { false, false, true, true, true };
            Object[] key = selfSigned(usage);
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            // Each key is stored alone under its alias with password changeit, one PKCS12 file per
            // key.
            store.setKeyEntry(alias, (PrivateKey) key[0], "changeit".toCharArray(), new Certificate[] { (X509Certificate) key[1] });
            Path file = root.resolve(alias + ".p12");
            try (OutputStream out = Files.newOutputStream(file)) {
                store.store(out, "changeit".toCharArray());
            }
            // The client trusts both self-signed certificates directly, as there is no issuing
            // certificate.
            trusted.setCertificateEntry(alias, (X509Certificate) key[1]);
            keystores.add(file.toString());
            certificates += "<certificate keystore-file=\"" + file + "\" keystore-type=\"PKCS12\" key-alias=\"" + alias + "\"/>";
        }
        Path trustFile = root.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(trustFile)) {
            trusted.store(out, "changeit".toCharArray());
        }
        int port;
        // Port 0 asks for a free loopback port; the socket is closed at once so the listener can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        AutoCloseable server;
        // Both keystores are passed as comma-separated lists, with types and aliases in the same
        // order: sign first, then enc.
        if (args[0].equals("spring-boot")) {
            server = new SpringApplicationBuilder(BootApp.class).properties("server.port=" + port,
                    "server.address=127.0.0.1", "server.gmssl-enabled=true",
                    "server.bes.gmssl.certificate.keystore-file=" + String.join(",", keystores),
                    "server.bes.gmssl.certificate.keystore-type=PKCS12,PKCS12",
                    "server.bes.gmssl.certificate.key-alias=sign,enc").run();
        }
        else {
            server = serverConfigListener(root, port, certificates, trustFile);
        }
        try {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            // No key managers are given, so only the server presents certificates; the trust
            // managers come from the store holding both of them.
            SSLContext gmtls = SSLContext.getInstance("GMTLS");
            gmtls.init(null, trust.getTrustManagers(), null);
            try (SSLSocket socket = (SSLSocket) gmtls.getSocketFactory().createSocket("127.0.0.1", port)) {
                socket.startHandshake();
                // Connection: close makes the server end the connection after the response, so
                // readAllBytes below returns.
                socket.getOutputStream().write("GET /hello HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                InputStream in = socket.getInputStream();
                String response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The body is what follows the first blank line, e.g. "answer https".
                System.out.println("handshake " + socket.getSession().getProtocol() + " "
                        + socket.getSession().getCipherSuite() + " " + response.substring(response.indexOf("\r\n\r\n") + 4));
            }
        } finally {
            // The server is closed even when the client fails, so the child can still reach its
            // exit.
            server.close();
        }
    }

    /**
     * Writes conf/server.config under root with a listener named gm on the given port, GM-SSL on,
     * the trust store and both certificates, and a virtual server named server. It then adds a
     * root context with a hello servlet to that host and starts the server; the returned closer
     * stops and then destroys it.
     */
    private static AutoCloseable serverConfigListener(Path root, int port, String certificates, Path trustFile)
            throws Exception {
        // conf must exist before the file can be written into it.
        Files.createDirectories(root.resolve("conf"));
        Files.writeString(root.resolve("conf/server.config"), "<server adminhost=\"127.0.0.1\" adminport=\"-1\" stop=\"SHUTDOWN\">"
                + "<thread-pools><thread-pool name=\"pool\" max-threads=\"5\" min-spare-threads=\"1\"/></thread-pools><web-container>"
                + "<http-listener name=\"gm\" port=\"" + port + "\" address=\"127.0.0.1\" security-enabled=\"true\" gmssl-enabled=\"true\""
                + " thread-pool=\"pool\" default-virtual-server=\"server\"><gmssl truststore-file=\"" + trustFile + "\""
                + " truststore-type=\"PKCS12\">" + certificates + "</gmssl></http-listener>"
                + "<http-service><access-log/></http-service><virtual-server name=\"server\" app-base=\"" + root.resolve("apps")
                + "\"><property name=\"accessLogEnabled\" value=\"false\"/></virtual-server></web-container></server>");
        Embedded embedded = new Embedded();
        embedded.getServer();
        // Root context "" on the host named after the virtual server in server.config.
        Context context = embedded.addContext((Host) embedded.getEngine().findChild("server"), "",
                Files.createDirectories(root.resolve("docs")).toString());
        Tomcat.addServlet(context, "hello", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                // Answering with the scheme lets the parent see that the request came in over
                // https.
                resp.getWriter().print("answer " + req.getScheme());
            }
        });
        context.addServletMappingDecoded("/hello", "hello");
        embedded.start();
        return () -> {
            embedded.stop();
            embedded.destroy();
        };
    }

    @SpringBootApplication
    @RestController
    static class BootApp {

        /**
         * Same body as the servlet, so both modes are checked against one expected line.
         */
        @GetMapping("/hello")
        String hello(HttpServletRequest request) {
            return "answer " + request.getScheme();
        }
    }

    /** An SM2 key and its self-signed SM3withSM2 certificate for 127.0.0.1, made by the JDK's keytool classes. */
    private static Object[] selfSigned(boolean[] keyUsage) throws Exception {
        // Uses JDK-internal keytool and x509 classes by reflection, which is why JVM_ACCESS
        // exports their packages.
        Class<?> generatorType = Class.forName("sun.security.tools.keytool.CertAndKeyGen");
        Object generator = generatorType.getConstructor(String.class, String.class).newInstance("SM2", "SM3withSM2");
        // 256-bit key.
        generatorType.getMethod("generate", int.class).invoke(generator, 256);
        Class<?> extensionsType = Class.forName("sun.security.x509.CertificateExtensions");
        Object extensions = extensionsType.getConstructor().newInstance();
        Object usage = Class.forName("sun.security.x509.KeyUsageExtension").getConstructor(boolean[].class).newInstance(keyUsage);
        // The key usage bits are added under the extension name "KeyUsage".
        extensionsType.getMethod("set", String.class, Object.class).invoke(extensions, "KeyUsage", usage);
        Constructor<?> name = Class.forName("sun.security.x509.X500Name").getConstructor(String.class);
        // Valid for 3600 seconds from now; getSelfCertificate takes its validity in seconds.
        Object certificate = generatorType.getMethod("getSelfCertificate", name.getDeclaringClass(), Date.class, long.class,
                extensionsType).invoke(generator, name.newInstance("CN=127.0.0.1"), new Date(), 3600L, extensions);
        // Element 0 is the private key and element 1 the certificate, as main casts them.
        return new Object[] { generatorType.getMethod("getPrivateKey").invoke(generator), certificate };
    }
}
