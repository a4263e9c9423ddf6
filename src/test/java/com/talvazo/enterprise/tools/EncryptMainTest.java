/*
 * Runs EncryptMain in a child JVM with the test's class path and a temporary instance root, and
 * checks three outputs. The first is an {AES} value that CipherAlgorithmProviderFactory decrypts
 * back to the input when given the same instance root. The second is a {SSHA256} salted hash for a
 * file-realm user. The third is the usage text when only the realm is given. run collects the
 * child's combined output and requires exit code 0.
 */
package com.talvazo.enterprise.tools;

import com.talvazo.enterprise.config.provider.CipherAlgorithmProviderFactory;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EncryptMainTest {

    @TempDir
    Path instanceRoot;

    @Test
    void encryptsPasswordsHashesRealmUsersAndPrintsUsage() throws Exception {
        String encrypted = run("s3cret");
        assertTrue(encrypted.startsWith("{AES}"), encrypted);
        // The factory in this JVM is pointed at the same instance root the child got. The old
        // value is restored in finally, so later code sees the previous property.
        String old = System.setProperty("com.talvazo.instanceRoot", instanceRoot.toString());
        try {
            assertEquals("s3cret", CipherAlgorithmProviderFactory.getInstance().decrypt(encrypted));
        } finally {
            if (old == null) {
                System.clearProperty("com.talvazo.instanceRoot");
            } else {
                System.setProperty("com.talvazo.instanceRoot", old);
            }
        }

        String hashed = run("--realm-name", "file", "--sha256", "admin:pw");
        assertTrue(hashed.startsWith("{SSHA256}"), hashed);
        // The decoded bytes are taken as a 32-byte SHA-256 digest followed by the salt. Whatever
        // remains after byte 32 is the salt.
        byte[] all = Base64.getDecoder().decode(hashed.substring("{SSHA256}".length()));
        byte[] salt = Arrays.copyOfRange(all, 32, all.length);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The expected digest is SHA-256 over the password bytes then the salt, and it must equal
        // the first 32 bytes.
        md.update("pw".getBytes(Charset.defaultCharset()));
        assertArrayEquals(md.digest(salt), Arrays.copyOf(all, 32));

        // A realm name without a user:password argument prints usage, and the child must still
        // exit with 0.
        assertTrue(run("--realm-name", "file").startsWith("Usage: encrypt"));
    }

    private String run(String... args) throws Exception {
        // Five fixed slots come before the caller's arguments: java, the -D property, -cp, the
        // class path and the main class.
        String[] command = new String[args.length + 5];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-Dcom.talvazo.instanceRoot=" + instanceRoot;
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = EncryptMain.class.getName();
        System.arraycopy(args, 0, command, 5, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot stall the child. The
        // text also serves as the failure message when the exit code is not 0.
        String out = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(0, process.waitFor(), out);
        return out;
    }
}
