package com.talvazo.enterprise.appserver.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The started signal of a server: a file beside its pid file, named after the pid it holds, so that a file left by
 * an earlier process never counts for the current one.
 */
public class ServerSignal {

    public static final String STARTED_SIGNAL_PREFIX = ".started.";

    public static File getStartedSignalFile(File pidFile) throws IOException {
        String pid = new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.UTF_8).trim();
        return new File(pidFile.getAbsoluteFile().getParentFile(), STARTED_SIGNAL_PREFIX + pid);
    }
}
