/*
 * Runs this class's main in a child JVM started with BESLogManager as the java.util.logging
 * manager, then inspects the instance logs directory and the child's output. One test writes a
 * server.config whose log-service rotates by size, keeps two history files, adds an extra handler
 * and sets per-module levels, and the other asks for the default log config. runChild builds the
 * command, waits for the child and fails on a nonzero exit or handler error text, and readLogs
 * joins every file under logs.
 */
package com.talvazo.enterprise.logging;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server log manager in a child JVM, since a log manager is chosen once per JVM.
 */
class BESLogManagerTest {

    /**
     * Thread field each record is expected to carry, since the child logs only from its main
     * thread.
     */
    private static final String THREAD = "|_ThreadID=1;_ThreadName=main|";

    @TempDir
    Path instance;

    /** Child JVM: logs through the manager the JVM was started with. */
    public static void main(String[] args) throws Exception {
        // Forty filler lines push the log past the 1000-byte rotation size several times, and the
        // sleeps spread the rotations across the milliseconds the history names are stamped with.
        Logger app = Logger.getLogger("com.acme.app.Service");
        for (int i = 0; i < 40; i++) {
            app.info("filler line " + i);
            Thread.sleep(2);
        }
        app.info("started");
        // FINE gets through only because module app lowers com.acme.app to FINE.
        app.fine("detail");
        // Module quiet is set to WARNING, so this INFO record is dropped and the warning below is
        // kept.
        Logger.getLogger("com.acme.quiet.Job").info("hidden");
        Logger.getLogger("com.acme.quiet.Job").warning("shown");
        // com.other is in no module, so FINE is dropped and INFO is logged under the full logger
        // name.
        Logger.getLogger("com.other.Thing").fine("not shown");
        Logger.getLogger("com.other.Thing").info("other info");
    }

    /** Extra handler named in log-handlers. */
    public static class Marker extends Handler {
        @Override
        public void publish(LogRecord record) {
            // Printing to standard output lets the parent see that the handler named in
            // log-handlers received records.
            System.out.println("marker:" + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    @Test
    void logServiceRoutesFiltersRotatesAndPrints() throws Exception {
        Files.createDirectories(instance.resolve("conf"));
        // Rotation is by size only (rotation-time 0) at 1000 bytes, at most two history files are
        // kept, and the 17-digit fileDateFormat is what the history name pattern below matches.
        Files.writeString(instance.resolve("conf/server.config"), "<server>\n"
                + "  <log-service log-file=\"server.log\" rotation-enabled=\"true\" rotation-time=\"0\""
                + " rotation-size=\"1000\" max-history-files=\"2\" log-handlers=\"" + Marker.class.getName() + "\">\n"
                + "    <module-log-level module-name=\"app\" logger-names=\"com.acme.app;com.acme.api\" level=\"FINE\"/>\n"
                + "    <module-log-level module-name=\"quiet\" logger-names=\"com.acme.quiet\" level=\"WARNING\"/>\n"
                + "    <property name=\"fileDateFormat\" value=\"yyyyMMddHHmmssSSS\"/>\n"
                + "  </log-service>\n</server>\n");

        String out = runChild();

        // History files are named server, 17 date digits, .log; exactly two must remain after the
        // several rotations.
        File[] history = instance.resolve("logs").toFile().listFiles((d, n) -> n.matches("server\\d{17}\\.log"));
        assertEquals(2, history.length, out);
        String log = readLogs();
        // Records from a module's loggers are labelled with the module name, app, not the logger
        // name.
        assertTrue(log.matches("(?s).*##\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\|INFO\\|app"
                + Pattern.quote(THREAD + "started|##") + "\\R.*"), log);
        // A FINE record also carries the calling class and method.
        assertTrue(log.contains("|FINE|app" + THREAD + "ClassName=" + getClass().getName()
                + ";MethodName=main;|detail|##"), log);
        assertTrue(log.contains("|WARNING|quiet" + THREAD + "shown|##"), log);
        assertTrue(log.contains("|INFO|com.other.Thing" + THREAD + "other info|##"), log);
        assertFalse(log.contains("hidden") || log.contains("not shown"), log);
        // The log-service also writes records to the console, which runChild collects.
        assertTrue(out.contains("|INFO|app" + THREAD + "started|##"), out);
        assertTrue(out.contains("marker:started"), out);
    }

    @Test
    void defaultConfigWritesUnderInstanceLogs() throws Exception {
        // Verbose is turned off, so records must stay out of the console output.
        String out = runChild("-Dcom.talvazo.enterprise.serverConfig.useDefaultLogConfig=true",
                "-Dcom.talvazo.enterprise.log.verbose=false");

        String log = readLogs();
        // The default config labels records with the full logger name and logs at INFO, so the
        // FINE "detail" is absent.
        assertTrue(log.contains("|INFO|com.acme.app.Service" + THREAD + "started|##"), log);
        assertFalse(log.contains("detail"), log);
        assertFalse(out.contains("started"), out);
    }

    private String runChild(String... options) throws Exception {
        // Surefire's test class path when set, else this JVM's, so the child can load the test
        // classes.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The manager can only be chosen when the child starts, so it goes in by system property;
        // both roots point at the temp directory so logs land in its logs folder.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath,
                "-Djava.util.logging.manager=" + BESLogManager.class.getName(),
                "-Dcom.talvazo.instanceRoot=" + instance, "-Dcom.talvazo.installRoot=" + instance));
        command.addAll(List.of(options));
        command.add(getClass().getName());
        // Standard error is merged into standard output, and readAllBytes reads until the child
        // closes it, before waitFor checks the exit.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), out);
        // These messages show the manager or a handler failed even when the child still exits 0.
        assertFalse(out.contains("Could not load Logmanager") || out.contains("Handler error"), out);
        return out;
    }

    private String readLogs() throws Exception {
        StringBuilder text = new StringBuilder();
        // Reads the current log and every history file, in the order listFiles gives.
        for (File file : instance.resolve("logs").toFile().listFiles()) {
            text.append(Files.readString(file.toPath()));
        }
        return text.toString();
    }
}
