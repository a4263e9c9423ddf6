/*
 * Runs SystemInit in a child JVM on a server directory whose config holds a plain keystore
 * password and a plain JDBC password, and checks that both become {AES} values and a .cryptinit
 * marker appears. A second run must leave the file unchanged, ConfigProviderHelper.parseServer
 * with the instance root set must give back the plain values, and a directory without conf must
 * fail with exit status 1.
 */
package com.talvazo.enterprise.server.bootstrap;

import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.provider.ConfigProviderHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SystemInitTest {

    @TempDir
    Path dir;

    @Test
    void encryptsPlainSecretsOnceAndRefusesADirWithoutConf() throws Exception {
        Path config = Files.createDirectories(dir.resolve("server/conf")).resolve("server.config");
        // Two secrets in different elements: keystore-pass under ssl and password on a
        // jdbc-resource.
        Files.writeString(config, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<server>\n"
                + "  <web-container><http-listener name=\"l1\" port=\"8443\" thread-pool=\"p\">"
                + "<ssl keystore-pass=\"storepw\"/></http-listener></web-container>\n"
                + "  <resources><jdbc-resource driver-class-name=\"org.h2.Driver\" resource-type=\"javax.sql.DataSource\""
                + " url=\"jdbc:h2:mem:x\" username=\"sa\" password=\"dbpw\"/></resources>\n</server>\n");
        String serverDir = dir.resolve("server").toString();

        Process first = run(serverDir);
        assertEquals(0, first.waitFor());
        String encrypted = Files.readString(config, StandardCharsets.UTF_8);
        assertFalse(encrypted.contains("storepw") || encrypted.contains("dbpw"), encrypted);
        assertTrue(encrypted.contains("keystore-pass=\"{AES}") && encrypted.contains("password=\"{AES}"), encrypted);
        // The marker file is written under conf/security of the server directory.
        assertTrue(new File(serverDir, "conf/security/.cryptinit").exists());

        assertEquals(0, run(serverDir).waitFor());
        // The second run leaves the file byte for byte the same, so values already encrypted are
        // not encrypted again.
        assertEquals(encrypted, Files.readString(config, StandardCharsets.UTF_8));

        // The instance root is set to serverDir while parsing and restored afterwards; with it,
        // parseServer returns the plain passwords.
        String old = System.setProperty("com.talvazo.instanceRoot", serverDir);
        try {
            DomTemplate server = ConfigProviderHelper.parseServer(encrypted);
            assertEquals("dbpw", server.getElement("resources").getElement("jdbc-resource").getAttribute("password"));
            assertEquals("storepw", server.getElement("web-container").getElement("http-listener")
                    .getElement("ssl").getAttribute("keystore-pass"));
        } finally {
            if (old == null) {
                System.clearProperty("com.talvazo.instanceRoot");
            } else {
                System.setProperty("com.talvazo.instanceRoot", old);
            }
        }

        // This directory does not exist, so it has no conf and initialization fails.
        Process refused = run(dir.resolve("missing").toString());
        assertEquals(1, refused.waitFor());
        assertTrue(new String(refused.getInputStream().readAllBytes()).contains("System initialization failed"));
    }

    private static Process run(String serverDir) throws Exception {
        // Starts SystemInit in a new JVM with this JVM's class path, with standard error merged
        // into the output read by the refusal check.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), SystemInit.class.getName(), serverDir)
                .redirectErrorStream(true).start();
    }
}
