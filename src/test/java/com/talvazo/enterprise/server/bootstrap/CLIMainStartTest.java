/*
 * Starts a ServerInstance through CLIMain start and checks the launcher's report and exit status
 * on an unlicensed install, that the server it left running answers HTTP, that a second start is
 * refused while it runs, and that it stops on the admin port. The server's pid is read from
 * conf/.pid, and finally destroys that process if the test fails before the stop.
 */
package com.talvazo.enterprise.server.bootstrap;

import com.talvazo.enterprise.server.builder.ServerInstance;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CLIMainStartTest {

    @Test
    void startLaunchesThroughStartserverWaitsForTheSignalReportsTheLicenceStateAndRefusesASecondStart(@TempDir Path dir)
        throws Exception {
        ServerInstance inst = new ServerInstance(dir);
        // Empty until the pid is read, so finally only kills a process whose pid is known.
        Optional<ProcessHandle> server = Optional.empty();
        try {
            // The launcher's output and errors go to files; the 100-second wait is longer than the
            // 90000 ms start timeout.
            Process first = inst.command(inst.java(CLIMain.class.getName(), "start", "--timeout", "90000"))
                .redirectOutput(dir.resolve("first.out").toFile()).redirectError(dir.resolve("first.err").toFile())
                .start();
            assertTrue(first.waitFor(100, TimeUnit.SECONDS));
            String out = Files.readString(dir.resolve("first.out"));
            String err = Files.readString(dir.resolve("first.err"));
            // Unlicensed install: the report shows the server and no licence lines, then the expiry query refuses.
            assertTrue(out.startsWith("Waiting for the server to start ."), out + err);
            assertTrue(out.contains("Server location : " + dir), out);
            assertTrue(out.contains("License information :" + System.lineSeparator() + "-----"), out);
            assertTrue(err.endsWith("The license is not valid or has been tampered with." + System.lineSeparator()), err);
            // Exit status 1 comes from the licence refusal even though the server did start.
            assertEquals(1, first.exitValue());
            // The launcher has exited, but the server runs on as its own process with its pid in
            // conf/.pid.
            long pid = Long.parseLong(Files.readString(dir.resolve("conf/.pid")).trim());
            server = ProcessHandle.of(pid);
            // The answer shows the /hello context root from bes-web.xml, not the /configured root
            // in server.config.
            assertEquals("hello from /hello", inst.get("/hello/hi"));

            Process second = inst.command(inst.java(CLIMain.class.getName(), "start"))
                .redirectOutput(dir.resolve("second.out").toFile()).redirectError(dir.resolve("second.err").toFile())
                .start();
            assertTrue(second.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, second.exitValue());
            // The refusal names the pid of the running server.
            assertTrue(Files.readString(dir.resolve("second.err")).contains("the server (PID: " + pid
                + ") is currently running"), Files.readString(dir.resolve("second.err")));

            inst.sendStop();
            // Waits up to 30 s for the server process to exit after the stop command.
            server.get().onExit().get(30, TimeUnit.SECONDS);
        } finally {
            server.ifPresent(ProcessHandle::destroyForcibly);
        }
    }
}
