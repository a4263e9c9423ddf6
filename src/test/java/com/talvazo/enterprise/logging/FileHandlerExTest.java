package com.talvazo.enterprise.logging;

import com.talvazo.enterprise.config.provider.ConfigProviderGlobals;
import com.talvazo.enterprise.config.provider.ConfigProviderHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileHandlerExTest {

    @TempDir
    Path instance;

    @Test
    void sizeRotationCountsTheExistingFileAndKeepsTheHistoryLimit() throws Exception {
        Path logs = Files.createDirectories(instance.resolve("logs"));
        Files.writeString(logs.resolve("app.log"), "x".repeat(300));
        Files.writeString(logs.resolve("app20200101000000000.log"), "oldest");
        Files.writeString(logs.resolve("app20200102000000000.log"), "older");
        withLogService("<log-service log-file=\"app.log\" rotation-enabled=\"true\" rotation-time=\"0\""
                + " rotation-size=\"200\" max-history-files=\"2\">"
                + "<property name=\"fileDateFormat\" value=\"yyyyMMddHHmmssSSS\"/></log-service>", () -> {
            FileHandlerEx handler = new FileHandlerEx();
            handler.publish(new LogRecord(Level.INFO, "first"));
            handler.close();
        });

        // the 300 bytes already in app.log were over the size, so they went to a history file first
        assertTrue(Files.readString(logs.resolve("app.log")).matches("##\\|.*\\|first\\|##\\R"));
        try (Stream<Path> files = Files.list(logs)) {
            List<String> history = files.map(p -> p.getFileName().toString()).filter(n -> !n.equals("app.log"))
                    .sorted().collect(Collectors.toList());
            assertEquals(2, history.size(), history.toString());
            assertEquals("app20200102000000000.log", history.get(0));
            assertEquals("x".repeat(300), Files.readString(logs.resolve(history.get(1))));
        }
    }

    @Test
    void timeRotationOfThirtyDaysDoesNotRotateEachRecord() throws Exception {
        Path logs = Files.createDirectories(instance.resolve("logs"));
        withLogService("<log-service log-file=\"app.log\" rotation-enabled=\"true\" rotation-time=\"43200\""
                + " rotation-size=\"200\" max-history-files=\"2\"/>", () -> {
            FileHandlerEx handler = new FileHandlerEx();
            handler.publish(new LogRecord(Level.INFO, "first"));
            handler.close();
            AsyncFileHandlerEx async = new AsyncFileHandlerEx();
            async.publishInternal(new LogRecord(Level.INFO, "second"));
            async.close();
        });

        try (Stream<Path> files = Files.list(logs)) {
            assertEquals(List.of("app.log"), files.map(p -> p.getFileName().toString()).collect(Collectors.toList()));
        }
        String log = Files.readString(logs.resolve("app.log"));
        assertTrue(log.contains("|first|") && log.contains("|second|"), log);
    }

    /** Runs the handlers with this log-service element as the shared configuration and the instance as root. */
    private void withLogService(String logService, Runnable handlers) {
        Object savedConfig = ConfigProviderGlobals.getGlobalItem("logServiceConfig");
        String savedRoot = System.getProperty("com.talvazo.instanceRoot");
        ConfigProviderGlobals.addGlobalItem("logServiceConfig",
                ConfigProviderHelper.parseLogService("<server>" + logService + "</server>").getElement("log-service"));
        System.setProperty("com.talvazo.instanceRoot", instance.toString());
        try {
            handlers.run();
        } finally {
            ConfigProviderGlobals.addGlobalItem("logServiceConfig", savedConfig);
            if (savedRoot == null) {
                System.clearProperty("com.talvazo.instanceRoot");
            } else {
                System.setProperty("com.talvazo.instanceRoot", savedRoot);
            }
        }
    }
}
