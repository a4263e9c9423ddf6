/*
 * Runs JmxApp in a child JVM with the test's class path, because the platform MBean server is
 * built once per JVM and the test JVM may already have one. JmxApp starts and closes a non-web
 * Spring application, then fetches the platform server. It opens a connection through a
 * BasicDataSource given a JMX name, and prints a RESULT line. That line holds the server's simple
 * class name, the url attribute read under BESCompatible's name for "db", and whether that name is
 * registered. The parent reads all the output, then waits for the exit code.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvazo.enterprise.gjc.spi.BasicDataSource;
import com.talvazo.enterprise.gjc.spi.jmx.BESCompatible;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.annotation.Configuration;

/**
 * The platform MBean server of a started application, in its own JVM: it is built once per JVM.
 */
class BesJmxBuilderInitializerTest {

    @Test
    void platformServerAnswersTheEarlierDataSourceName() throws Exception {
        // The child runs on the same Java installation as the test.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                JmxApp.class.getName()).redirectErrorStream(true).start();
        // readAllBytes returns only when the child closes its output, so waitFor is reached after
        // the child has ended or closed its streams.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("RESULT BesJmxAliasInterceptor jdbc:h2:mem:jmx true"), output);
    }

    @Configuration(proxyBeanMethods = false)
    public static class JmxApp {
        public static void main(String[] args) throws Exception {
            SpringApplication application = new SpringApplication(JmxApp.class);
            application.setWebApplicationType(WebApplicationType.NONE);
            // The context is closed before getPlatformMBeanServer, so the expected
            // BesJmxAliasInterceptor class shows that the choice made at startup outlives the
            // context.
            application.run().close();
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            BasicDataSource dataSource = new BasicDataSource();
            dataSource.setName("db");
            dataSource.setUrl("jdbc:h2:mem:jmx");
            dataSource.setJmxName("com.talvazo.enterprise.management:type=datasources,name=db");
            dataSource.setRegistryCompatibleMbean(false);
            // A connection is opened and closed before the MBean server is queried.
            dataSource.getConnection().close();
            System.out.println("RESULT " + server.getClass().getSimpleName() + " "
                    + server.getAttribute(BESCompatible.compatibleObjectName("db"), "url") + " "
                    + server.isRegistered(BESCompatible.compatibleObjectName("db")));
            dataSource.close();
            // System.exit ends the JVM even if non-daemon threads remain, so the parent's read
            // completes.
            System.exit(0);
        }
    }
}
