package com.talvazo.enterprise.springboot.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvazo.enterprise.gjc.spi.jmx.BESCompatible;
import com.talvazo.enterprise.jdbc.spring.boot.autoconfigure.BesDataSourceAutoConfigure;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The platform MBean server of a started application, in its own JVM: it is built once per JVM.
 */
class BesJmxBuilderInitializerTest {

    @Test
    void platformServerAnswersTheEarlierDataSourceName() throws Exception {
        String output = run();
        assertTrue(output.contains("RESULT BesJmxAliasInterceptor 1"), output);
        output = run("-Dcom.talvazo.enterprise.jmx.backwardCompatible=false");
        assertTrue(output.contains("RESULT JmxMBeanServer none"), output);
    }

    private static String run(String... options) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(options));
        command.add(JmxApp.class.getName());
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    /** A spring.datasource.bes pool named orders with default settings, one connection held. */
    @Configuration(proxyBeanMethods = false)
    @Import(BesDataSourceAutoConfigure.class)
    public static class JmxApp {
        public static void main(String[] args) throws Exception {
            SpringApplication application = new SpringApplication(JmxApp.class);
            application.setWebApplicationType(WebApplicationType.NONE);
            try (ConfigurableApplicationContext context = application.run("--spring.datasource.bes.url=jdbc:h2:mem:jmx",
                    "--spring.datasource.bes.name=orders");
                    Connection held = context.getBean(DataSource.class).getConnection()) {
                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                ObjectName earlier = BESCompatible.compatibleObjectName("orders");
                System.out.println("RESULT " + server.getClass().getSimpleName() + " "
                        + (server.isRegistered(earlier) ? server.getAttribute(earlier, "numActive") : "none"));
            }
            System.exit(0);
        }
    }
}
