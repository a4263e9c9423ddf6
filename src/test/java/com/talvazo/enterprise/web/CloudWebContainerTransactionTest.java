package com.talvazo.enterprise.web;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvazo.enterprise.config.provider.ConfigProviderFactory;
import com.talvazo.enterprise.context.ServerContextImpl;
import com.talvazo.enterprise.server.builder.ConfigHelper;
import com.talvazo.enterprise.transaction.TransactionGlobals;

import jakarta.transaction.TransactionManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.naming.Context;

import org.apache.catalina.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudWebContainerTransactionTest {

    @Test
    void enabledTransactionServicePublishesTheManagerInTheGlobalNamingContext(@TempDir Path root)
            throws Exception {
        Properties saved = (Properties) System.getProperties().clone();
        Field cached = ConfigProviderFactory.class.getDeclaredField("configProvider");
        cached.setAccessible(true);
        Object savedProvider = cached.get(null);
        cached.set(null, null);
        Server server = null;
        try {
            Files.createDirectories(root.resolve("conf"));
            Files.writeString(root.resolve("conf/server.config"),
                    "<server adminhost=\"127.0.0.1\" adminport=\"-1\" stop=\"SHUTDOWN\">"
                    + "<web-container><http-service/></web-container><security-service/><hotdeploy-config/><resources/><naming-service/>"
                    + "<transaction-service enabled=\"true\" log-file-dir=\"" + root.resolve("txlog") + "\"/>"
                    + "</server>");
            System.setProperty("com.talvazo.installRoot", root.toString());
            System.setProperty("com.talvazo.instanceRoot", root.toString());

            ServerContextImpl context = new ServerContextImpl(ConfigHelper.getDomTemplate());
            // As createInstance, with the standard streams left to the test run.
            CloudWebContainer container = new CloudWebContainer("0", context) {
                @Override
                protected void initStdLog() {
                }
            };
            container.init(context);
            server = container.getServer();
            // Listeners whose classes are not in the build yet are added as null.
            server.removeLifecycleListener(null);
            server.start();

            Context global = server.getGlobalNamingContext();
            Object manager = TransactionGlobals.getGlobalItem("jakarta.transaction.TransactionManager");
            assertTrue(manager instanceof TransactionManager);
            assertSame(manager, global.lookup("comp/TransactionManager"));
            assertSame(manager, global.lookup("comp/UserTransaction"));
            assertSame(manager, global.lookup("TransactionSynchronizationRegistry"));
        } finally {
            if (server != null) {
                server.stop();
                server.destroy();
            }
            System.setProperties(saved);
            cached.set(null, savedProvider);
        }
    }
}
