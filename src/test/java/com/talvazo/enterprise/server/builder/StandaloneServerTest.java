package com.talvazo.enterprise.server.builder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.talvazo.enterprise.web.EmbeddedSslTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StandaloneServerTest {

    @Test
    void bin_startserver_servesTheModuleHotDeploysAWarReencryptsAndStopsOnTheAdminPort(@TempDir Path dir)
        throws Exception {
        ServerInstance inst = new ServerInstance(dir);
        int httpsPort = ServerInstance.freePort();
        Path keystore = EmbeddedSslTest.keystore(dir.resolve("conf/security"));
        Files.writeString(dir.resolve("conf/server.config"), Files.readString(dir.resolve("conf/server.config"))
            .replace("check-interval=\"1\"", "check-interval=\"1\" jsp-precompile=\"true\"")
            .replace("<virtual-server", "<http-listener name=\"https\" address=\"127.0.0.1\" port=\"" + httpsPort
                + "\" thread-pool=\"http-thread-pool\" security-enabled=\"true\"><ssl keystore-file=\"" + keystore
                + "\"/></http-listener><virtual-server")
            .replace("http-listeners=\"http-listener-1\"", "http-listeners=\"http-listener-1,https\""));
        // started from a working directory other than the instance
        Process server = inst.command(List.of("sh", dir.resolve("bin/startserver").toString()))
            .directory(dir.resolve("lib").toFile())
            .redirectErrorStream(true).redirectOutput(dir.resolve("console.log").toFile()).start();
        try {
            assertEquals("hello from /hello", inst.await("/hello/hi", 60_000), inst.log());
            assertNull(inst.get("/configured/hi"));
            assertEquals("hello", inst.get("/hello/hello.txt"));
            String type = new URL("http://127.0.0.1:" + inst.httpPort + "/hello/hello.txt").openConnection().getContentType();
            assertTrue(type.startsWith("text/plain"), type);
            assertEquals("42", inst.get("/hello/fact.jsp"));
            assertEquals("hello from /hello", EmbeddedSslTest.get("https://127.0.0.1:" + httpsPort + "/hello/hi", keystore),
                inst.log());
            assertTrue(inst.log().contains("Deploying web module " + dir.resolve("apps/hello")), inst.log());

            String config = Files.readString(dir.resolve("conf/server.config"));
            assertFalse(config.contains("plain-secret"), config);
            assertTrue(config.contains("keystore-pass=\"{AES}"), config);
            assertTrue(Files.readString(dir.resolve("conf/server.config.bak")).contains("plain-secret"));
            File[] stamped = dir.resolve("conf").toFile().listFiles((d, n) -> n.startsWith("server.config.bak."));
            assertEquals(1, stamped.length);

            inst.dropWar("drop");
            assertEquals("hello from /drop", inst.await("/drop/hi", 30_000), inst.log());
            // compiled at deploy, and the compiled page is the one served
            Path jsp = dir.resolve("work/com.talvazo.appserv/server/drop/org/apache/jsp");
            assertTrue(Files.exists(jsp.resolve("fact_jsp.class")), inst.log());
            Files.delete(jsp.resolve("fact_jsp.java"));
            assertEquals("42", inst.get("/drop/fact.jsp"));
            assertFalse(Files.exists(jsp.resolve("fact_jsp.java")));
            // the hot-deployed WAR's bes-web.xml is found under the hot-deploy directory and applied
            String cookie = new URL("http://127.0.0.1:" + inst.httpPort + "/drop/fact.jsp").openConnection()
                .getHeaderField("Set-Cookie");
            assertTrue(cookie.startsWith("DROPSESSION="), cookie);

            inst.sendStop();
            assertTrue(server.waitFor(30, TimeUnit.SECONDS), inst.log());
            assertEquals(0, server.exitValue(), inst.log());
            assertEquals(0, dir.resolve("conf").toFile().list((d, n) -> n.startsWith(".started.")).length);
        } finally {
            server.destroyForcibly();
        }
    }
}
