/*
 * Starts the default instance with bin/startserver and checks several things in one run. It checks
 * the bundled /hello module is served and /configured is not. It checks startup rewrote
 * server.config with an encrypted keystore password and kept one plain .bak plus one timestamped
 * backup. A dropped war must get hot-deployed. Finally the server is stopped through the admin
 * port and must exit with 0. The process is force-killed in finally if any step fails.
 */
package com.talvazo.enterprise.server.builder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StandaloneServerTest {

    @Test
    void bin_startserver_servesTheModuleHotDeploysAWarReencryptsAndStopsOnTheAdminPort(@TempDir Path dir)
        throws Exception {
        ServerInstance inst = new ServerInstance(dir);
        Process server = inst.command(List.of("sh", "bin/startserver"))
            .redirectErrorStream(true).redirectOutput(dir.resolve("console.log").toFile()).start();
        try {
            assertEquals("hello from /hello", inst.await("/hello/hi", 60_000), inst.log());
            // inst.get gives null here, which means no answer came from this context.
            assertNull(inst.get("/configured/hi"));

            String config = Files.readString(dir.resolve("conf/server.config"));
            // The plain secret may remain only in the .bak copy, and the live config must hold an
            // {AES} value instead.
            assertFalse(config.contains("plain-secret"), config);
            assertTrue(config.contains("keystore-pass=\"{AES}"), config);
            assertTrue(Files.readString(dir.resolve("conf/server.config.bak")).contains("plain-secret"));
            File[] stamped = dir.resolve("conf").toFile().listFiles((d, n) -> n.startsWith("server.config.bak."));
            // Exactly one timestamped backup is expected from this single start.
            assertEquals(1, stamped.length);

            inst.dropWar("drop");
            assertEquals("hello from /drop", inst.await("/drop/hi", 30_000), inst.log());

            inst.sendStop();
            // waitFor returns false on timeout, which fails the test before exitValue could throw.
            assertTrue(server.waitFor(30, TimeUnit.SECONDS), inst.log());
            assertEquals(0, server.exitValue(), inst.log());
            // A clean stop is expected to leave no .started. marker files in conf.
            assertEquals(0, dir.resolve("conf").toFile().list((d, n) -> n.startsWith(".started.")).length);
        } finally {
            server.destroyForcibly();
        }
    }
}
