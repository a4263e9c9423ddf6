/*
 * Keeps a license summary file up to date in a given directory while the embedded server runs.
 * start() builds a one-thread scheduled executor and queues a processor that reads the license
 * data and rewrites license-info.dat right away, then again interval minutes after each run ends.
 * stop() shuts that executor down and does nothing if start() was never called. The executor field
 * is the only state the two calls share.
 */
package com.talvazo.enterprise.springboot.embedded;

import com.talvazo.appserv.lic.support.appserver.LicData;
import com.talvazo.appserv.lic.util.LicenseHelper;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import com.talvazo.enterprise.webtier.util.ServerInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.web.server.WebServerException;

/**
 * Lifecycle that periodically writes the license information into a file in the temp directory.
 */
public class StoreLicLifecycle implements EmbeddedLifecycle {

    private static final Log logger = LogFactory.getLog(StoreLicLifecycle.class);

    /**
     * Delay in minutes between the end of one write and the start of the next.
     * scheduleWithFixedDelay rejects a value of zero or less with an IllegalArgumentException.
     */
    private final int interval;

    private final File tempDir;

    /**
     * Stays null until start() runs, which is why stop() checks it.
     */
    private ScheduledExecutorService executor;

    public StoreLicLifecycle(File tempDir, int interval) {
        this.tempDir = tempDir;
        this.interval = interval;
    }

    @Override
    public void start() throws WebServerException {
        int coreSize = 1;
        // One thread is enough because a fixed-delay task never overlaps itself.
        executor = new ScheduledThreadPoolExecutor(coreSize, new StoreLicThreadFactory());
        // With an initial delay of 0 and an interval of 5, the file is written at once and then 5
        // minutes after each run finishes.
        executor.scheduleWithFixedDelay(new StoreLicenseProcessor(tempDir), 0, interval, TimeUnit.MINUTES);
    }

    @Override
    public void stop() throws WebServerException {
        if (executor != null) {
            // A write already in progress may finish. By default the executor cancels the pending
            // periodic runs on shutdown.
            executor.shutdown();
        }
    }

    /**
     * Gives the writer threads a recognisable name and marks them as daemons.
     */
    private static class StoreLicThreadFactory implements ThreadFactory {
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        public StoreLicThreadFactory() {
            SecurityManager s = getSecurityManager();
            // Uses the security manager's thread group when one is installed, and otherwise the
            // group of the thread that builds the factory.
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            String threadName = "Store-license-Thread";
            namePrefix = threadName + "-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // Names run Store-license-Thread-1, -2 and so on. A stack size of 0 leaves the choice
            // to the JVM.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            t.setContextClassLoader(getClass().getClassLoader());
            // As a daemon, the thread does not keep the JVM alive after the server threads end.
            t.setDaemon(true);
            return t;
        }

        private static SecurityManager getSecurityManager() {
            return System.getSecurityManager();
        }
    }

    private static final class StoreLicenseProcessor implements Runnable {

        private static final String LICENSE_INFO_FILE_NAME = "license-info.dat";

        private final File infoFile;

        StoreLicenseProcessor(File tempDir) {
            this.infoFile = new File(tempDir, LICENSE_INFO_FILE_NAME);
        }

        /**
         * Each run truncates and rewrites the whole file, so it only holds the latest data. While the
         * licence cannot be read there is no data, and the file is left as it is.
         */
        @Override
        public void run() {
            LicData licData = LicenseHelper.readLicData();
            if (licData == null) {
                return;
            }

            // Files.newOutputStream with no options creates the file or truncates it.
            // Try-with-resources flushes and closes both writers even if a write fails.
            try (OutputStreamWriter streamWriter = new OutputStreamWriter(Files.newOutputStream(infoFile.toPath()),
                    StandardCharsets.UTF_8);
                 BufferedWriter writer = new BufferedWriter(streamWriter)) {
                // Each entry is written as "Label : value" followed by the platform line
                // separator.
                writer.write("Version : ");
                writer.write(ServerInfo.getServerNumber());
                writer.newLine();

                writer.write("Customer Name : ");
                writer.write(licData.getCustomerName());
                writer.newLine();

                writer.write("Project Name : ");
                writer.write(licData.getProjectName());
                writer.newLine();

                writer.write("License Type : ");
                writer.write(licData.getRegisterType());
                writer.newLine();

                writer.write("Expiry Date : ");
                writer.write(licData.getExpiryDate());
                writer.newLine();

                writer.write("Expiry Day : ");
                writer.write(licData.getExpiryDay());
                writer.newLine();

            } catch (IOException ioException) {
                // The failure is only logged and not rethrown, so the schedule keeps running and
                // the next run tries again.
                if (logger.isWarnEnabled()) {
                    logger.warn(String.format("Failed to save license information into file %s." , infoFile.getAbsolutePath()), ioException);
                }
            }
        }


    }

}
