/*
 * initDataKey writes the key file only when it is absent. getDataKey resolves the root directory,
 * calls initDataKey, then reads and decodes the file, so a key once written is reused by every
 * later call. Both methods build the file path as the root directory plus DATA_KEY_FILE_PATH.
 */
package com.talvazo.enterprise.appserver.common.aes;

import com.talvazo.enterprise.appserver.common.util.ServerLayoutConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The data key AES uses without an explicit key: 256 random bits kept Base64-encoded in
 * DATA_KEY_FILE_PATH under the instance root (system property com.talvazo.instanceRoot, else
 * com.talvazo.installRoot). The key is made once, by initDataKey or on first use.
 */
public class DataKeyUtils {

    public static final String DATA_KEY_FILE_PATH = "/conf/security/.datakey";

    /**
     * 32 bytes make a 256-bit AES key, which is stored as 44 Base64 characters.
     */
    private static final int KEY_LENGTH = 32;

    /**
     * Synchronized so that two threads of this JVM cannot both find the file missing and write
     * different keys; other processes are not covered.
     */
    public static synchronized void initDataKey(String rootDir) {
        File keyFile = new File(rootDir + DATA_KEY_FILE_PATH);
        if (keyFile.exists()) {
            return;
        }
        byte[] key = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(key);
        try {
            // The parent directories are created first because Files.write fails when they are
            // missing.
            Files.createDirectories(keyFile.getParentFile().toPath());
            Files.write(keyFile.toPath(), Base64.getEncoder().encode(key));
            try {
                // Owner-only read and write; on a non-POSIX file system the file keeps its default
                // permissions.
                Files.setPosixFilePermissions(keyFile.toPath(), PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignore) {
                // not a POSIX file system
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create data key " + keyFile.getAbsolutePath() + ".", e);
        }
    }

    static byte[] getDataKey() throws IOException {
        String rootDir = System.getProperty(ServerLayoutConstants.INSTANCE_ROOT_PROPERTY,
                System.getProperty(ServerLayoutConstants.INSTALL_ROOT_PROPERTY));
        // Without this check the path would become "null/conf/security/.datakey".
        if (rootDir == null) {
            throw new IllegalStateException("No data key: system property "
                    + ServerLayoutConstants.INSTANCE_ROOT_PROPERTY + " is not set.");
        }
        initDataKey(rootDir);
        String encoded = new String(Files.readAllBytes(new File(rootDir + DATA_KEY_FILE_PATH).toPath()),
                StandardCharsets.US_ASCII);
        // trim drops a trailing newline or spaces that the Base64 decoder would reject.
        return Base64.getDecoder().decode(encoded.trim());
    }
}
