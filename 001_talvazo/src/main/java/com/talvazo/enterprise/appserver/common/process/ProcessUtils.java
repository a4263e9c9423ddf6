package com.talvazo.enterprise.appserver.common.process;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ProcessUtils {

    /**
     * The command line of the live process with this pid, or an empty string when there is no such process or its
     * command line cannot be read. Where /proc is there it is read whole (the JDK's view stops at one page).
     */
    public static String execPidInfo(String pid) {
        long id;
        try {
            id = Long.parseLong(pid.trim());
        } catch (NumberFormatException e) {
            return "";
        }
        Path cmdline = Path.of("/proc", String.valueOf(id), "cmdline");
        if (Files.isReadable(cmdline)) {
            try {
                return new String(Files.readAllBytes(cmdline), StandardCharsets.UTF_8).replace('\0', ' ').trim();
            } catch (IOException e) {
                return "";
            }
        }
        return ProcessHandle.of(id).filter(ProcessHandle::isAlive)
            .flatMap(handle -> handle.info().commandLine()).orElse("");
    }
}
