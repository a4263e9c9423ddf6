/*
 * Starts a server instance from the command line and reports on it once it is up. Callers use it
 * in this order: prepareForLaunch refuses to start over a live server and clears a stale PID file,
 * launchInstance runs the instance's start script as a child process with its output discarded,
 * waitForServer polls for the PID file and the started-signal file until a timeout, and report
 * prints version, licence and elapsed-time lines. While waitForServer polls, a monitor thread
 * watches the child process and ends the JVM if the child exits first. The volatile polling flag
 * is what stops that thread.
 */
package com.talvazo.enterprise.server.bootstrap;

import com.talvazo.appserv.lic.Auth;
import com.talvazo.appserv.lic.support.appserver.LicData;
import com.talvazo.appserv.lic.util.LicenseHelper;
import com.talvazo.enterprise.appserver.common.process.ProcessUtils;
import com.talvazo.enterprise.appserver.common.util.ArgumentHelper;
import com.talvazo.enterprise.appserver.common.util.OSUtils;
import com.talvazo.enterprise.appserver.common.util.ServerSignal;
import com.talvazo.enterprise.appserver.common.util.SystemPropertyConstants;
import com.talvazo.enterprise.appserver.common.util.VersionUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class StartServerHelper {

    /**
     * Of these three names, only SUFFIX is read in the shown code; it is appended to the script
     * path on Windows.
     */
    public static final String START_OPERATOR="start";
    public static final String START_SCRIPT="startserver";
    public static final String SUFFIX=".bat";

    public static final String TIMEOUT_OPTION = "--timeout";
    public static final String MAIN_CLASS_NAME = "com.talvazo.enterprise.server.builder.BESAssembler";
    private String waitForTimeout;
    private final File pidFile;
    private boolean terse;
    private String scriptPath;
    /**
     * Set in the constructor, so the reported launch time also covers prepareForLaunch and
     * launchInstance.
     */
    private long startTime;
    private long endTime;
    private boolean windows;
    private Thread monitorThread;
    /**
     * Shared by the monitor thread and waitForServer; it is volatile so the thread sees the
     * waiter's false within one poll of about a second.
     */
    private volatile boolean polling = true;

    public StartServerHelper(boolean terse, String script, String[] args) {
        startTime = System.currentTimeMillis();
        this.terse = terse;
        // Both the PID file and the script are placed under the com.talvazo.instanceRoot property; if
        // it is unset, the path begins with "null".
        pidFile = new File(
            System.getProperty("com.talvazo.instanceRoot") + File.separator + SystemPropertyConstants.CONF_PATH
                + ".pid");
        scriptPath = System.getProperty("com.talvazo.instanceRoot") + File.separator + "bin" + File.separator
            + script;
        if (OSUtils.isWindowsForSure()) {
            windows = true;
            scriptPath = scriptPath + SUFFIX;
        }

        // If the parsed arguments hold --timeout, that value is used; otherwise the property
        // applies, defaulting to 180000 ms. The value stays a string and is parsed on every
        // timeout check, so a non-numeric value fails with NumberFormatException during
        // waitForServer.
        Map<String, String> argsMap = ArgumentHelper.argsToMap(args);
        this.waitForTimeout = argsMap.containsKey(TIMEOUT_OPTION) ? argsMap.get(TIMEOUT_OPTION)
            : System.getProperty("com.talvazo.enterprise.waitForServerStartTimeout", "180000");
    }

    public void prepareForLaunch() throws Exception {
        checkServerRunning();
        deletePidFile();
    }

    public void launchInstance(String[] args) throws Exception {
        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.command(buildCommand(args));

        // discard the launched process output
        if (windows) {
            processBuilder.redirectOutput(new File("NUL"));
        } else {
            processBuilder.redirectOutput(new File("/dev/null"));
        }
        processBuilder.redirectErrorStream(true);

        Process process = processBuilder.start();
        startMonitorThread(process);
    }

    /**
     * The loop waits at most one second per pass. If the child process has ended while polling is
     * still true, the thread prints the child's exit code and ends the JVM with that same code. An
     * interrupt also stops the loop.
     */
    private void startMonitorThread(Process process) {
        monitorThread = new Thread(() -> {
            while (polling) {
                try {
                    if (process.waitFor(1, TimeUnit.SECONDS) && polling) {
                        int exitCode = process.exitValue();
                        System.err.println(String.format(
                            "\nError starting server.\nThe server exited prematurely with exit code %s.",
                            exitCode));
                        System.err.println("More information refer to server log (default:"
                            + System.getProperty("com.talvazo.instanceRoot") + File.separator + "logs"
                            + File.separator + "server.log)");
                        System.exit(exitCode);
                    }
                } catch (InterruptedException e) {
                    polling = false;
                }
            }
        });
        // As a non-daemon thread it keeps the JVM alive until polling turns false, which is why
        // every exit path of waitForServer clears the flag.
        monitorThread.setDaemon(false);
        monitorThread.start();
    }

    public void waitForServer() throws Exception {
        long startWait = System.currentTimeMillis();
        if (!terse) {
            System.out.print("Waiting for the server to start ");
        }
        boolean alive = false;
        boolean foundPid = false;
        int count = 0;

        while (!timedOut(startWait)) {
            if (!foundPid) {
                if (pidFile != null && pidFile.exists()) {
                    foundPid = true;
                }
            }
            // A server counts as started only once the PID file has appeared and the
            // started-signal file derived from it exists. After that, polling is cleared so the
            // monitor no longer treats the child's exit as an error.
            if (foundPid && isServerRunning()) {
                polling = false;
                alive = true;
                endTime = System.currentTimeMillis();
                break;
            } else {
                try {
                    Thread.sleep(100L);
                    // With 100 ms sleeps, printing on every tenth pass gives about one dot per
                    // second, starting with the first pass.
                    if (!terse && count++ % 10 == 0) {
                        System.out.print(".");
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        if (!terse) {
            System.out.println();
        }

        if (!alive) {
            polling = false;
            // The timeout is reported in whole seconds; for example, the default 180000 ms prints
            // 180.
            throw new RuntimeException(String.format("No response from the server after %s seconds.",
                Long.parseLong(waitForTimeout) / 1000));
        }
    }

    /**
     * For example, with args {"start", "--timeout", "60000"} on Linux the command is sh
     * <instanceRoot>/bin/<script> --timeout 60000. On Windows the same arguments follow cmd.exe /c
     * and the script path ending in .bat.
     */
    private List<String> buildCommand(String[] args) {
        List<String> command = new ArrayList<String>();
        if (windows) {
            command.add("cmd.exe");
            command.add("/c");
        }else{
            command.add("sh");
        }
        command.add(scriptPath);
        for (int i = 0; i < args.length; i++) {
            // skip start option
            if (i == 0) {
                continue;
            }

            command.add(args[i]);
        }
        return command;
    }

    private void deletePidFile() {
        if (!pidFile.isFile()) {
            return;
        }

        pidFile.delete();
    }

    private void checkServerRunning() throws Exception {
        // If there is no PID file, no earlier run is recorded and the start goes ahead.
        if (!pidFile.isFile()) {
            return;
        }

        // The server counts as running only when the process with that PID has both the
        // install-root property and the server main class on its command line, so a reused PID from
        // some other process does not block the start.
        String pid = new String(Files.readAllBytes(pidFile.toPath())).trim();
        String pidInfo = ProcessUtils.execPidInfo(pid);

        if (pidInfo.contains("com.talvazo.installRoot")
            && pidInfo.contains(MAIN_CLASS_NAME)) {
            throw new RuntimeException(String.format(
                "Failed to execute the command because the server (PID: %s) is currently running."
                    + " Please stop the server first.",
                pid));
        }
    }

    private boolean isServerRunning() {
        File startedSignalFile = null;
        try {
            startedSignalFile = ServerSignal.getStartedSignalFile(pidFile);
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Failed to read PID from file %s.", pidFile), e);
        }
        // The path comes from the PID file via ServerSignal; an IOException while resolving it
        // becomes an IllegalStateException that ends the wait.
        return startedSignalFile.isFile() && startedSignalFile.exists();
    }

    private boolean timedOut(long startTime) {
        return timedOut(startTime, Long.parseLong(waitForTimeout));
    }

    /**
     * Check whether the wait has timed out.
     */
    private boolean timedOut(long startTime, long span) {
        // The comparison is strict, so an elapsed time exactly equal to the span does not yet
        // count as timed out.
        return (System.currentTimeMillis() - startTime) > span;
    }

    public void report() throws Exception {
        showLicInfo();
        showExpiryInfo();
        showSuccessMessage();
    }

    private static void showLicInfo() {
        LicData licData = LicenseHelper.readLicData();
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder licInfo = new StringBuilder();
        licInfo.append("Server location : ").append(System.getProperty("com.talvazo.instanceRoot"))
            .append(lineSeparator);
        licInfo.append("Server information :").append(lineSeparator);
        licInfo.append("----------------------------------------------------------------");
        licInfo.append(lineSeparator);
        licInfo.append(VersionUtil.getFullVersion()).append(lineSeparator);
        licInfo.append("Copyright (c) 2018-").append(VersionUtil.getCopyrightDuration())
            .append(" Example Vendor Inc. All Rights Reserved.");
        licInfo.append(lineSeparator);
        licInfo.append(lineSeparator);
        licInfo.append("License information :").append(lineSeparator);
        // No licence data while the licence cannot be read: its lines are left out.
        if (licData != null) {
        licInfo.append("   ").append("Customer Name : ").append(licData.getCustomerName());
        licInfo.append(lineSeparator);
        licInfo.append("   ").append("Project  Name : ").append(licData.getProjectName());
        licInfo.append(lineSeparator);
        licInfo.append("   ").append("License  Type : ").append(licData.getRegisterType());
        licInfo.append(lineSeparator);
        licInfo.append("   ").append("Expiry   Date : ").append(licData.getExpiryDate());
        licInfo.append(lineSeparator);
        }
        licInfo.append("----------------------------------------------------------------");
        System.out.println(licInfo.toString());
    }

    private static void showExpiryInfo() throws Exception {
        long remainingDays = Auth.queryExpiry(System.getProperty("com.talvazo.installRoot"));
        long expirtionReminderDays = Auth.getShowMsgExpiryDays();

        // With a reminder window of 30 days, 10 remaining days prints the warning and 45 does not.
        // A result of -1 never prints.
        if (remainingDays <= expirtionReminderDays && remainingDays != -1) {
            System.out.println("BES will expire in " + remainingDays + " days.");
        }
    }

    private void showSuccessMessage() {
        // This is endTime minus the constructor's startTime, so it is only meaningful after
        // waitForServer has set endTime.
        System.out.println(String.format("Successfully launched in %s msec.\n", endTime - startTime));
    }

}
