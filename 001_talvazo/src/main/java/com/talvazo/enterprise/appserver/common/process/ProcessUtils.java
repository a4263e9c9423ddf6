package com.talvazo.enterprise.appserver.common.process;

public class ProcessUtils {

    /**
     * The command line of the live process with this pid, or an empty string when there is no such process or its
     * command line cannot be read.
     */
    public static String execPidInfo(String pid) {
        long id;
        try {
            id = Long.parseLong(pid.trim());
        } catch (NumberFormatException e) {
            return "";
        }
        return ProcessHandle.of(id).filter(ProcessHandle::isAlive)
            .flatMap(handle -> handle.info().commandLine()).orElse("");
    }
}
