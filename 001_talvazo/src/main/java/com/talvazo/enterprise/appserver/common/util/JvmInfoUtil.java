package com.talvazo.enterprise.appserver.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class JvmInfoUtil {

    /**
     * Writes the pid of this JVM to the file at path. The file is replaced in one step, so a reader never sees it
     * half written.
     */
    public static void logPID(String path) {
        File file = new File(path);
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            Files.createDirectories(dir.toPath());
            File temp = File.createTempFile(file.getName(), ".tmp", dir);
            Files.write(temp.toPath(), String.valueOf(ProcessHandle.current().pid()).getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write pid file " + path, e);
        }
    }
}
