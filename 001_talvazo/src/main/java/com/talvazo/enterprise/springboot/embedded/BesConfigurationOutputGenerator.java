/*
 * Writes a one-time text dump of the running server's configuration to a per-port `conf.info` file
 * under a temp directory, then keeps that file's modification time fresh on a fixed schedule.
 * Spring's application-ready event calls `start()`, which builds the path from the container ID
 * and port, prunes stale `conf.info` files of other instances, and deletes its own file. It then
 * schedules a single daemon task. Each run of that task writes the dump if the file is missing and
 * otherwise only touches the file. The dump covers build info, PID, JVM arguments, selected system
 * properties, live connector limits and bound properties, with values of sensitive keys masked.
 * Context close calls `stop()`, which shuts the scheduler down; the atomic `running` flag lets
 * each transition happen once.
 */
package com.talvazo.enterprise.springboot.embedded;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import com.talvazo.enterprise.springboot.autoconfigure.BesOutputProperties;
import com.talvazo.enterprise.web.Embedded;
import org.apache.coyote.AbstractProtocol;
import org.apache.coyote.ProtocolHandler;
import com.talvazo.enterprise.webtier.connector.Connector;
import com.talvazo.enterprise.webtier.core.WorkThreadExecutor;
import com.talvazo.enterprise.webtier.util.ServerInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.util.StringUtils;

/**
 * Must be built after the web server exists, because the constructor reads it from the context,
 * and it is only started once that server is listening.
 */
public class BesConfigurationOutputGenerator {

    private final static Log logger = LogFactory.getLog(BesConfigurationOutputGenerator.class);

    /**
     * Read only by `writeAllPropertySources` and `handlePropertySourceInfo`, which walk its
     * property sources and resolve each name to its effective value.
     */
    private final ConfigurableEnvironment environment;

    /**
     * Built once from the same environment; each configured prefix is bound to a flat
     * String-to-String map when the dump is written.
     */
    private final Binder binder;

    /**
     * The cast requires the context's web server to be a `BesWebServer`; any other server type
     * fails construction with a ClassCastException.
     */
    private final BesWebServer besWebServer;

    /**
     * Supplies the temp directory, the schedule interval in minutes, the system-property and
     * bind-prefix include lists, and the sensitive-key patterns.
     */
    private final BesOutputProperties.Output outputProperties;

    /**
     * A pool of exactly one thread, so scheduled runs never overlap and the check-then-write in
     * the processor is not raced by another run.
     */
    private final ScheduledExecutorService executor;

    /**
     * Flipped only by compareAndSet, so concurrent or repeated `start()` and `stop()` calls each
     * take effect once per transition.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Built once at class load with the local `repeat` helper: 80 equals signs for the header and
     * 50 hyphens between section titles and their entries.
     */
    private static final String HEAD_DUMP_SEPARATOR = repeat("=", 80);
    private static final String CONFIG_DUMP_SEPARATOR = repeat("-", 50);

    /**
     * 4320 minutes is three days; `shouldDelete` adds it to the interval so only files untouched
     * for well over one schedule period are pruned.
     */
    private static final int FILE_DELETE_BUFFER_MINUTES = 4320;

    /**
     * Captured once at class load and used by `getStartupUser` to choose between the Windows and
     * Unix commands.
     */
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase();

    public BesConfigurationOutputGenerator(ConfigurableEnvironment environment, WebServerApplicationContext context, BesOutputProperties configProperties) {
        this.environment = environment;
        this.binder = Binder.get(environment);
        this.besWebServer = (BesWebServer) context.getWebServer();
        this.outputProperties = configProperties.getOutput();
        // Creating the pool starts no thread; the first thread is made when `start()` schedules
        // the processor.
        this.executor = new ScheduledThreadPoolExecutor(1, new StorageConfigThreadFactory());
    }

    /**
     * Ready fires after the embedded server has started, so `getPort()` returns the port actually
     * bound rather than a configured placeholder.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onAppStart() {
        start();
    }

    @EventListener(ContextClosedEvent.class)
    public void onAppStop() {
        stop();
    }

    public void start() {
        // Only the call that moves the flag from false to true does any work; a second `start()`
        // while running is a no-op.
        if(running.compareAndSet(false, true)) {
            try {
                // The port is part of the dump path: the one the server listens on, whether or not
                // server.port is set.
                String portStr = String.valueOf(besWebServer.getPort());
                if (!StringUtils.hasText(portStr)) {
                    throw new IllegalArgumentException("server.port is required.");
                }

                String systemTempDir = System.getProperty("java.io.tmpdir");
                // A configured temp directory takes precedence; otherwise the JVM's
                // `java.io.tmpdir` is used.
                File tmpDir = null == outputProperties.getTmpDir() ? new File(systemTempDir) : outputProperties.getTmpDir();

                // Clean up old files before starting
                cleanOldFiles(tmpDir);
                // Construct the full configuration information file path
                Path configInfoPath = buildConfigInfoPath(tmpDir, Integer.parseInt(portStr));

                // Removing this instance's previous file forces the first scheduled run, which has
                // no initial delay, to write a fresh dump instead of merely touching the old one.
                Files.deleteIfExists(configInfoPath);
                // Ensure the directory exists before scheduling the task
                Files.createDirectories(configInfoPath.getParent());

                // Initial delay 0 and then `interval` minutes between the end of one run and the
                // start of the next; a non-positive interval makes this call throw
                // IllegalArgumentException, which the catch below logs.
                executor.scheduleWithFixedDelay(new BesConfigurationProcessor(configInfoPath), 0, outputProperties.getInterval(), TimeUnit.MINUTES);
            } catch (Exception e) {
                // Every startup failure, including I/O errors during cleanup or directory
                // creation, is logged rather than thrown, so application startup is not aborted.
                logger.error(String.format("AppServer configuration output startup failed %s.", e.getMessage()), e);
            }
        }
    }

    public void stop() {
        // After `shutdown()` a run already in progress finishes, but by the executor's default
        // policy no further periodic runs start.
        if (running.compareAndSet(true, false)) {
            this.executor.shutdown();
        }
    }

    /**
     * Joins the parts with dots under tmpDir. For example, tmpDir `/tmp`, container `abcdef012345`
     * and port 8080 give `/tmp/bes.abcdef012345.8080/conf.info`; without a container ID the result
     * is `/tmp/bes.8080/conf.info`.
     */
    private Path buildConfigInfoPath(File tmpDir, Integer port) {
        List<String> components = new ArrayList<>();
        components.add("bes");

        String containerId = getContainerId();
        if (null != containerId && !containerId.isEmpty()) {
            components.add(containerId);
        }
        components.add(String.valueOf(port));

        return tmpDir.toPath().resolve(String.join(".", components))
                .resolve("conf.info");
    }

    /**
     * Deletes stale conf.info files only inside first-level directories of tmpDir whose names
     * start with "bes". Files directly in tmpDir are never touched. A file that cannot be checked
     * or deleted is skipped and the walk continues.
     */
    private void cleanOldFiles(File tmpDir) throws IOException {
        // A missing temp directory, or one that is a plain file, means nothing to prune; the later
        // `createDirectories` call will create it.
        if (!tmpDir.exists() || !tmpDir.isDirectory()) {
            return;
        }

        // The visitor keeps the walk's state in one mutable flag, relying on `walkFileTree`
        // visiting depth-first on this single thread.
        Files.walkFileTree(tmpDir.toPath(), new SimpleFileVisitor<>() {
            // Track whether currently in the target "bes" directory
            private boolean inBesDirectory = false;

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // If it's the root temp directory, skip processing
                if (dir.equals(tmpDir.toPath())) {
                    inBesDirectory = false;
                    return FileVisitResult.CONTINUE;
                }

                // Check if this is the target "bes" directory
                String dirName = dir.getFileName().toString();
                // Any name with the prefix matches, so both `bes.8080` and `bes.abcdef012345.8080`
                // are entered; every other directory subtree is skipped whole.
                if (dirName.startsWith("bes")) {
                    inBesDirectory = true;
                    return FileVisitResult.CONTINUE;
                }

                // Skip all subdirectories that are not part of the target path
                return FileVisitResult.SKIP_SUBTREE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                // Reset the flag when exiting the target "bes" directory
                String dirName = dir.getFileName().toString();
                // Fires for every directory left, the root included; only leaving a `bes`-prefixed
                // directory clears the flag.
                if (dirName.startsWith("bes")) {
                    inBesDirectory = false;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Only process files that are inside the target "bes" directory
                try {
                    // An IOException from `shouldDelete` or `Files.delete`, such as a file removed
                    // by its own instance mid-walk, is swallowed so one file cannot stop the
                    // prune.
                    if (inBesDirectory && shouldDelete(file)) {
                        Files.delete(file);
                    }
                } catch (IOException e) {
                    // Continue processing other files even if one cannot be deleted
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                // Continue processing other files even if one fails
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Only files named exactly `conf.info` qualify. With an interval of 5, a file is deleted once
     * its age exceeds 4325 whole minutes; `toMinutes` truncates, so 4325 minutes 59 seconds is
     * kept. Live instances touch their file every interval, so their files stay young.
     */
    private boolean shouldDelete(Path file) throws IOException {
        String fileName = file.getFileName().toString();
        if (!fileName.equals("conf.info")) {
            return false;
        }

        BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
        Instant lastModified = attrs.lastModifiedTime().toInstant();
        Duration age = Duration.between(lastModified, Instant.now());
        return age.toMinutes() > this.outputProperties.getInterval() + FILE_DELETE_BUFFER_MINUTES;
    }

    /**
     * Produces threads named `bes-output-config-thread-1`, `-2` and so on, in the group of the
     * thread that built the factory.
     */
    private static class StorageConfigThreadFactory implements ThreadFactory {
        private final ThreadGroup group;

        private final AtomicInteger threadNumber = new AtomicInteger(1);

        private final String namePrefix;

        public StorageConfigThreadFactory() {
            this.group = Thread.currentThread().getThreadGroup();
            String threadName = "bes-output-config-thread";
            this.namePrefix = threadName + "-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // The fourth argument is the stack size; 0 leaves it to the JVM default.
            Thread t = new Thread(this.group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // Threads get the class loader of this factory class, whatever loader the creating
            // thread had.
            t.setContextClassLoader(getClass().getClassLoader());
            // Daemon threads keep a never-stopped scheduler from blocking JVM exit.
            t.setDaemon(true);
            return t;
        }
    }

    /**
     * Inner class so it can use the outer binder, properties and web server; one instance is
     * scheduled per `start()`.
     */
    private final class BesConfigurationProcessor implements Runnable {

        private final Path configInfoPath;

        public BesConfigurationProcessor(Path configInfoPath) {
            this.configInfoPath = configInfoPath;
        }

        @Override
        public void run() {
            try {
                // Touching keeps the file younger than the prune threshold used by other
                // instances; a file deleted externally is rewritten on the next run.
                if (Files.exists(configInfoPath)) {
                    Files.setLastModifiedTime(configInfoPath, FileTime.from(Instant.now()));
                } else {
                    // If the file does not exist, write the configuration info to the file
                    writeConfigInfoFile(configInfoPath);
                }
            } catch (Exception e) {
                // Catching everything matters: a periodic task that throws is silently cancelled
                // by ScheduledThreadPoolExecutor, and all later runs would stop.
                logger.error(String.format("AppServer configuration output failed. Path: %s.", configInfoPath.toAbsolutePath()), e);
            }
        }

        /**
         * `Files.newOutputStream` with no options creates or truncates the file; the sections are
         * written in a fixed order into one UTF-8 buffered stream.
         */
        private void writeConfigInfoFile(Path configInfoPath) throws IOException {
            try (
                    OutputStreamWriter streamWriter = new OutputStreamWriter(Files.newOutputStream(configInfoPath), StandardCharsets.UTF_8);
                    BufferedWriter writer = new BufferedWriter(streamWriter)
            ) {
                // Write dump header information
                writeHeader(writer);
                // Build Information
                writeBuildInfo(writer);
                // Process Information
                writeProcessInfo(writer);
                // JVM Arguments
                writeJVMArguments(writer);
                // System Properties
                writeSystemProperties(writer);
                // AppServer Configuration
                writeAppServerConfiguration(writer);
            } catch (IOException e) {
                // The warning is logged here with the path, then the exception is rethrown to
                // `run()`, whose catch logs it again at error level.
                if(logger.isWarnEnabled()) {
                    logger.warn(String.format("AppServer configuration output failed. Path: %s", configInfoPath.toAbsolutePath()), e);
                }
                throw e;
            }
            logger.info(String.format("AppServer configuration output successful. Path:  %s", configInfoPath.toAbsolutePath()));
        }

        private void writeHeader(BufferedWriter writer) throws IOException {
            writer.write(HEAD_DUMP_SEPARATOR);
            writer.newLine();
            writer.write("Configuration Dump - Generated at: ");
            // `ISO_LOCAL_DATE_TIME` gives local wall-clock time without an offset, with fractional
            // seconds when present.
            writer.write(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            writer.newLine();
            writer.write(HEAD_DUMP_SEPARATOR);
            writer.newLine();
            writer.newLine();
        }

        private void writeBuildInfo(BufferedWriter writer) throws IOException {
            writer.write("Build Information: ");
            writer.newLine();
            writer.write(CONFIG_DUMP_SEPARATOR);
            writer.newLine();
            // The version string comes from `ServerInfo`; this section is written on every dump.
            writer.write(ServerInfo.getFullVersion());
            writer.newLine();
            writer.newLine();
        }

        private void writeProcessInfo(BufferedWriter writer) throws IOException {
            // The runtime MXBean name on HotSpot is `pid@hostname`; when there is no `@` the whole
            // Process section is omitted rather than printing an unreliable value.
            String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
            if(runtimeName.contains("@")) {
                writer.write("Process Information: ");
                writer.newLine();
                writer.write(CONFIG_DUMP_SEPARATOR);
                writer.newLine();
                writeIfNotNull(writer, "PID", runtimeName.split("@")[0]);
                writer.newLine();
            }
        }

        /**
         * Arguments come from the MXBean in launch order; the section is skipped when there are
         * none.
         */
        private void writeJVMArguments(BufferedWriter writer) throws IOException {
            RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
            List<String> jvmArgs = runtimeMxBean.getInputArguments();
            if (jvmArgs.isEmpty()) {
                return;
            }
            writer.write("JVM Arguments: ");
            writer.newLine();
            writer.write(CONFIG_DUMP_SEPARATOR);
            writer.newLine();
            for (String arg : jvmArgs) {
                int eq = arg.indexOf('=');
                // Only `-Dkey=value` with a non-empty key is checked. For example,
                // `-Ddb.password=secret` has `=` at index 13, key `db.password` matches the
                // pattern `password`, and the line becomes `-Ddb.password=******`; options such as
                // `-Xmx512m` are written unchanged.
                if (arg.startsWith("-D") && eq > 2 && isSensitiveKey(arg.substring(2, eq))) {
                    arg = arg.substring(0, eq + 1) + "******";
                }
                writer.write(arg);
                writer.newLine();
            }
            writer.newLine();
        }

        private void writeSystemProperties(BufferedWriter writer) throws IOException {
            writer.write("System Properties: ");
            writer.newLine();
            writer.write(CONFIG_DUMP_SEPARATOR);
            writer.newLine();
            Properties systemProperties = System.getProperties();
            // Only names that are both set and listed in `includeSysProps` are written, sorted
            // case-insensitively; `stringPropertyNames` leaves out entries whose key or value is
            // not a String.
            List<String> sortedKeys = systemProperties
                    .stringPropertyNames()
                    .stream()
                    .filter(outputProperties.getIncludeSysProps()::contains)
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .toList();

            for (String key : sortedKeys) {
                writeIfNotNull(writer, key, systemProperties.getProperty(key));
            }
            writer.newLine();
        }

        private void writeAppServerConfiguration(BufferedWriter writer) throws IOException {
            writer.write("AppServer Configuration: ");
            writer.newLine();
            writer.write(CONFIG_DUMP_SEPARATOR);
            writer.newLine();
            // `install.dir` is the directory `ApplicationHome` resolves for this class: the
            // containing jar's directory or the classes directory.
            ApplicationHome applicationHome = new ApplicationHome(getClass());
            writeIfNotNull(writer, "install.dir", applicationHome.getDir().getPath());
            // Insertion-ordered map: live connector values come first and bound properties follow.
            // A later put on the same key replaces the value but keeps the first position.
            Map<String, String> propertyMap = new LinkedHashMap<>();
            handleBesWebServer(propertyMap);
            // Add the rest of the application properties
            List<String> prefixes = outputProperties.getIncludeBindPrefixes();
            for(String keyPrefix : prefixes) {
                // An unbound prefix yields an empty map, so missing configuration adds nothing
                // rather than failing.
                Map<String, String> props = binder
                        .bind(keyPrefix, Bindable.mapOf(String.class, String.class))
                        .orElse(Collections.emptyMap());

                props.forEach((key, value) -> {
                    String fullKey = keyPrefix + "." + key;
                    // Sensitivity is judged on the key relative to the prefix. Under prefix
                    // `spring.datasource`, the key `password` is masked. Under prefix
                    // `server.bes`, the key `maxThreads` becomes `server.bes.max-threads` and
                    // replaces the connector value stored under that name.
                    if (isSensitiveKey(key)) {
                        propertyMap.put(camelToHyphen(fullKey), "******");
                    } else {
                        propertyMap.put(camelToHyphen(fullKey), value);
                    }
                });
            }

            // Write collected properties
            for (String key : propertyMap.keySet()) {
                // Null values, such as an unset URI or request encoding, produce no line at all.
                writeIfNotNull(writer, key, propertyMap.get(key));
            }
            writer.newLine();
        }

        /**
         * Reads the effective values from the running connector rather than from configuration.
         * Thread-pool and connection limits are added only for AbstractProtocol handlers running on a
         * listener thread pool (WorkThreadExecutor); other executors have no such limits to read.
         */
        private void handleBesWebServer(Map<String, String> propertyMap) {
            // The connector returned by the embedded server is cast to the webtier `Connector` to
            // reach its limits.
            Embedded bes = besWebServer.getBes();
            Connector connector = (Connector) bes.getConnector();
            ProtocolHandler handler = connector.getProtocolHandler();
            propertyMap.put("server.bes.max-http-post-size", String.valueOf(connector.getMaxPostSize()));
            propertyMap.put("server.bes.uri-encoding", connector.getURIEncoding());
            propertyMap.put("server.bes.max-parameter-count", String.valueOf(connector.getMaxParameterCount()));
            propertyMap.put("server.bes.max-part-header-size", String.valueOf(connector.getMaxPartHeaderSize()));
            propertyMap.put("server.bes.max-part-count", String.valueOf(connector.getMaxPartCount()));
            propertyMap.put("server.bes.request-character-encoding", connector.getDefaultRequestCharacterEncoding());
            propertyMap.put("server.bes.response-character-encoding", connector.getDefaultResponseCharacterEncoding());

            // Both pattern variables are bound only when both checks pass; otherwise only the
            // seven connector entries above are recorded.
            if(handler instanceof AbstractProtocol<?> protocol && handler.getExecutor() instanceof WorkThreadExecutor workExecutor) {
                propertyMap.put("server.bes.min-spare-threads", String.valueOf(workExecutor.getMinSpareThreads()));
                propertyMap.put("server.bes.core-pool-size", String.valueOf(workExecutor.getCorePoolSize()));
                propertyMap.put("server.bes.max-queue-size", String.valueOf(workExecutor.getMaxQueueSize()));
                propertyMap.put("server.bes.max-idle-time", String.valueOf(workExecutor.getMaxIdleTime()));
                propertyMap.put("server.bes.max-threads", String.valueOf(workExecutor.getMaxThreads()));
                propertyMap.put("server.bes.max-header-count", String.valueOf(protocol.getMaxHeaderCount()));
                propertyMap.put("server.bes.max-connections", String.valueOf(protocol.getMaxConnections()));
                propertyMap.put("server.bes.accept-count", String.valueOf(protocol.getAcceptCount()));
            }
        }


        /**
         * Writes a "Property Configuration" section with the same `install.dir` line and live
         * connector values, then every name found in any enumerable property source instead of
         * selected bind prefixes.
         */
        private void writeAllPropertySources(BufferedWriter writer) throws IOException {
            writer.write("Property Configuration: ");
            writer.newLine();
            writer.write(CONFIG_DUMP_SEPARATOR);
            writer.newLine();
            ApplicationHome applicationHome = new ApplicationHome(getClass());
            writeIfNotNull(writer, "install.dir", applicationHome.getDir().getPath());

            Map<String, String> propertyMap = new LinkedHashMap<>();
            handleBesWebServer(propertyMap);

            MutablePropertySources propertySources = environment.getPropertySources();
            // Sources are iterated in environment precedence order, so a name's position comes
            // from the first source that lists it.
            for (PropertySource<?> propertySource : propertySources) {
                handlePropertySourceInfo(propertySource, propertyMap);
            }

            // Write collected properties
            for (String key : propertyMap.keySet()) {
                writeIfNotNull(writer, key, propertyMap.get(key));
            }
            writer.newLine();
        }

        private void handlePropertySourceInfo(PropertySource<?> propertySource, Map<String, String> propertyMap) {
            if (propertySource instanceof EnumerablePropertySource<?> enumerableSource) {
                String[] propertyNames = enumerableSource.getPropertyNames();
                // `Arrays.asList` wraps the array in place, so sorting reorders the array; sorting
                // is per source, not across sources.
                List<String> sortedNames = Arrays.asList(propertyNames);
                Collections.sort(sortedNames);
                for (String key : sortedNames) {
                    // The value is resolved through the whole environment, so a name listed by a
                    // lower-precedence source still records the effective value.
                    String value = environment.getProperty(key);
                    if (isSensitiveKey(key)) {
                        propertyMap.put(key, "******");
                    } else {
                        propertyMap.put(key, value);
                    }
                }
            }
        }

        /**
         * Each entry becomes one `key=value` line; callers rely on this to drop entries with null
         * values silently.
         */
        private void writeIfNotNull(BufferedWriter writer, String key, String value) throws IOException {
            if (null != value) {
                writer.write(key);
                writer.write("=");
                writer.write(value);
                writer.newLine();
            }
        }

        /**
         * Case-insensitive substring match of the patterns against the key.
         */
        private boolean isSensitiveKey(String key) {
            // Matches by containment. For example, the pattern `secret` masks `app.clientSecret`
            // because its lowercased form contains `secret`.
            String lowerKey = key.toLowerCase();
            for(String pattern : outputProperties.getSensitivePatterns()) {
                if (lowerKey.contains(pattern.toLowerCase())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Asks the OS for the current user by running `echo %USERNAME%` on Windows or `whoami`
     * elsewhere, and returns the first output line trimmed. It falls back to the `user.name`
     * system property, then to "Unknown", when starting or waiting for the process fails.
     */
    private static String getStartupUser() {
        ProcessBuilder pb;
        String user;
        if (OS_NAME.contains("win")) {
            pb = new ProcessBuilder("cmd", "/c", "echo %USERNAME%");
        } else {
            pb = new ProcessBuilder("sh", "-c", "whoami");
        }

        try {
            Process process = pb.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Get process output for the current user
                user = reader.readLine();
                // Wait for process to complete
                boolean finished = process.waitFor(5, TimeUnit.SECONDS);
                if (!finished) {
                    process.destroyForcibly();
                }
                // Handle potential null and trim result
                return null != user ? user.trim() : "Unknown";
            } catch (InterruptedException e) {
                // Restore interrupted status
                Thread.currentThread().interrupt();
                if(logger.isWarnEnabled()) {
                    logger.warn(String.format("Process interrupted when getting startup user. Executed command: %s",
                            pb.command()), e);
                }
            }
        } catch (IOException e) {
            if(logger.isWarnEnabled()) {
                logger.warn(String.format("Failed to get startup user! OS: %s, Executed command: %s",
                        OS_NAME, pb.command()), e);
            }
        }
        return System.getProperty("user.name", "Unknown");
    }

    /**
     * For example, `server.bes.maxHttpPostSize` becomes `server.bes.max-http-post-size`.
     * Consecutive capitals are split letter by letter, so `a.URL` becomes `a.u-r-l`.
     */
    private static String camelToHyphen(String name) {
        if (null == name || name.isEmpty()) {
            return name;
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);

            if (Character.isUpperCase(c)) {
                // Add separator '-' in the following cases:
                // 1. Not at the beginning of the string
                // 2. Previous character is not a separator '.'
                if (i != 0 && name.charAt(i - 1) != '.') {
                    sb.append('-');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Fills the array by doubling copies. For `=` times 80, the copied prefix grows 1, 2, 4, 8,
     * 16, 32, 64, and a final copy fills the remaining 16 characters. A count of 0 gives the empty
     * string.
     */
    private static String repeat(String string, int count) {
        if(count <= 1) {
            return 0 == count ? "" : string;
        }

        int len = string.length();
        long longSize = (long)len * count;
        int size = (int)longSize;
        // The product is computed as a long so that an int overflow is detected instead of
        // allocating a wrong-sized array.
        if(size != longSize) {
            throw new ArrayIndexOutOfBoundsException("Required array size too large: " + longSize);
        } else {
            char[] array = new char[size];
            string.getChars(0, len, array, 0);

            int n;
            for(n = len; n < size - n; n <<= 1) {
                System.arraycopy(array, 0, array, n, n);
            }

            System.arraycopy(array, 0, array, n, size - n);
            return new String(array);
        }
    }

    private boolean isLinuxSystem() {
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.contains("linux");
    }

    /**
     * Container detection runs only on Linux, and touching the holder's field triggers it at most
     * once per JVM.
     */
    private String getContainerId() {
        if(!isLinuxSystem()) {
            return null;
        }
        return ContainerId.ContainerIdHolder.ID;
    }

    private static final class ContainerId {

        /**
         * Exactly 12 lowercase hex characters; `matches()` uses it to validate an ID, and `find()`
         * uses it as the last-resort scan of file content.
         */
        private static final Pattern CONTAINER_ID_PATTERN = Pattern.compile("[a-f0-9]{12}");

        // List of possible patterns for container IDs
        private static final List<Pattern> PATTERNS = Arrays.asList(
                Pattern.compile("docker[^/]*/([a-f0-9]+)"),          // docker
                Pattern.compile("kubepods[^/]*/pod[^/]+/([a-f0-9]+)"), // kubernetes
                Pattern.compile("containerd[^/]*/([a-f0-9]+)"),      // containerd
                Pattern.compile("crio[^/]*/([a-f0-9]+)")             // CRI-O
        );

        /**
         * The holder is initialized lazily and thread-safely by the JVM on first access to `ID`,
         * and the result, null included, is kept for the JVM's lifetime.
         */
        private static class ContainerIdHolder {
            private static final String ID;

            static {
                ID = detectContainerId();
            }
        }

        /**
         * Get container ID.
         *
         * @return Container ID or {@code null} if not running in a container.
         */
        public static String get() {
            return ContainerIdHolder.ID;
        }

        /**
         * Check if running in a container.
         *
         * @return {@code true} if running in a container.
         */
        public static boolean isInContainer() {
            return get() != null;
        }

        /**
         * Detects the current container's ID by checking multiple sources.
         *
         * @return the container ID as a 12-character string, or null if not in a container
         */
        private static String detectContainerId() {
            // Sources are tried from cheapest to most expensive; any unexpected exception is
            // logged and treated as "not in a container".
            try {
                // 1. Try environmental variables
                String containerId = tryEnvironmentVars();
                // `isValidId` accepts only exactly 12 lowercase hex characters, so a longer value
                // is rejected here rather than shortened.
                if (isValidId(containerId)) return toShortId(containerId);

                // 2. Try /proc/1/cpuset
                containerId = tryCpusetFile();
                if (isValidId(containerId)) return toShortId(containerId);

                // 3. Try /proc/self/cgroup
                containerId = tryCgroupFile();
                if (isValidId(containerId)) return toShortId(containerId);
            } catch (Exception e) {
                logger.error(String.format("Exception occurred during container ID detection %s.", e.getMessage()), e);
            }
            return null;
        }

        private static String tryEnvironmentVars() {
            // The first variable holding a valid 12-hex value wins; values are trimmed before
            // checking.
            String[] envVars = {"HOSTNAME", "CONTAINER_ID", "DOCKER_CONTAINER_ID"};
            for (String envVar : envVars) {
                String value = System.getenv(envVar);
                if (null != value && !value.trim().isEmpty()) {
                    String trimmed = value.trim();
                    if (isValidId(trimmed)) {
                        return trimmed;
                    }
                }
            }
            return null;
        }

        private static String tryCpusetFile() {
            // Reads the cpuset of process 1, the init process of the current PID namespace.
            Path path = Paths.get("/proc/1/cpuset");
            if (!Files.exists(path)) {
                return null;
            }
            try {
                String content = readFileContent(path);
                return extractContainerId(content);
            } catch (Exception e) {
                return null;
            }
        }

        private static String tryCgroupFile() {
            Path path = Paths.get("/proc/self/cgroup");
            if (!Files.exists(path)) {
                return null;
            }
            try {
                String content = readFileContent(path);
                return extractContainerId(content);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Reads with the platform default charset and rejoins lines with `\n`, so the regexes see
         * one multi-line string.
         */
        private static String readFileContent(Path path) throws IOException {
            try (BufferedReader reader = new BufferedReader(new FileReader(path.toFile()))) {
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                }
                return content.toString();
            }
        }

        /**
         * A runtime-specific capture is returned, shortened to 12 characters, if it has at least
         * 12 hex characters.
         * Otherwise the first run of 12 hex characters anywhere in the content is returned, even a
         * run taken from inside a longer one.
         */
        private static String extractContainerId(String content) {
            // Empty or null content yields null so that detection falls through to the next
            // source.
            if (null == content || content.isEmpty()) {
                return null;
            }

            // Try each pattern until we find a match
            for (Pattern pattern : PATTERNS) {
                Matcher matcher = pattern.matcher(content);
                // Only each pattern's first match is examined. For example,
                // `0::/docker/abcdef0123456789abcd` captures `abcdef0123456789abcd`, which is
                // shortened to `abcdef012345`; a capture shorter than 12 falls through to the next
                // pattern.
                if (matcher.find()) {
                    String id = toShortId(matcher.group(1));
                    if (isValidId(id)) {
                        return id;
                    }
                }
            }

            // If no pattern matched, try a general pattern for 12 hex chars
            Matcher matcher = CONTAINER_ID_PATTERN.matcher(content);
            return matcher.find() ? matcher.group() : null;
        }

        /**
         * Returns the first 12 characters of a container ID
         *
         * @param containerId the full container ID
         * @return shortened ID
         */
        private static String toShortId(String containerId) {
            // Anything of 12 characters or fewer, or null, is returned unchanged;
            // `abcdef0123456789` becomes `abcdef012345`.
            return null != containerId && containerId.length() > 12
                    ? containerId.substring(0, 12)
                    : containerId;
        }

        /**
         * Validates if a string is a valid container ID
         *
         * @param id the ID to validate
         * @return true if valid, false otherwise
         */
        private static boolean isValidId(String id) {
            // Uppercase hex and any length other than 12 are rejected, because `matches()`
            // requires the whole string to fit the pattern.
            return null != id
                    && !id.trim().isEmpty()
                    && CONTAINER_ID_PATTERN.matcher(id).matches();
        }
    }

}
