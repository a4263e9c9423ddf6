package com.talvazo.enterprise.jdbc.spring.boot.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvazo.enterprise.config.provider.CipherAlgorithmProviderFactory;
import com.talvazo.enterprise.gjc.spi.BasicDataSource;
import com.talvazo.enterprise.gjc.spi.jmx.BESCompatible;
import com.talvazo.enterprise.jdbc.spring.boot.builder.BesDataSourceProperties;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring Boot applications with spring.datasource.bes.* on H2: a pooled data source from the product's keys,
 * and a JTA-managed XA one beside a JTA-managed driver one with the transaction manager (in its own JVM, the
 * manager being one per JVM).
 */
@ExtendWith(OutputCaptureExtension.class)
class BesDataSourceAutoConfigureTest {

    private static final String ROOT = "com.talvazo.instanceRoot";

    @SpringBootConfiguration
    @EnableAutoConfiguration
    public static class App {
    }

    @Test
    void pooledDataSourceFromProductKeys(CapturedOutput output, @TempDir Path root) throws Exception {
        System.setProperty(ROOT, root.toString());
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName jmxName = new ObjectName("BES:type=DataSource,class=javax.sql.DataSource,name=\"main\"");
        String url = "jdbc:h2:mem:pooled;DB_CLOSE_DELAY=-1";
        try (Connection owner = DriverManager.getConnection(url, "sa", "secret");
                ConfigurableApplicationContext context = SpringApplication.run(App.class,
                        "--spring.main.web-application-type=none",
                        "--spring.autoconfigure.exclude=com.talvazo.enterprise.transaction.spring.boot.autoconfigure.BesTransactionAutoConfigure",
                        "--spring.datasource.bes.url=" + url, "--spring.datasource.bes.username=sa",
                        "--spring.datasource.bes.password=" + CipherAlgorithmProviderFactory.getInstance().encrypt("secret"),
                        "--spring.datasource.bes.name=main", "--spring.datasource.bes.max-pool-size=5",
                        "--spring.datasource.bes.initial-pool-size=2", "--spring.datasource.bes.isolation-level=SERIALIZABLE",
                        "--spring.datasource.bes.idle-timeout=90", "--spring.datasource.bes.validation-query=select 1",
                        "--spring.datasource.bes.registry-compatible-mbean=true", "--spring.datasource.bes.using-trace=true")) {
            BasicDataSource dataSource = (BasicDataSource) context.getBean(DataSource.class);
            assertEquals(1, new JdbcTemplate(dataSource).queryForObject("select 1", Integer.class));
            try (Connection connection = dataSource.getConnection()) {
                assertEquals(Connection.TRANSACTION_SERIALIZABLE, connection.getTransactionIsolation());
            }
            assertEquals(5, dataSource.getMaxTotal());
            assertEquals(2, dataSource.getInitialSize());
            assertEquals(5, dataSource.getNumTestsPerEvictionRun());
            assertEquals(90000, dataSource.getSoftMinEvictableIdleDuration().toMillis());
            assertEquals(30000, dataSource.getDurationBetweenEvictionRuns().toMillis());
            assertEquals(5, server.getAttribute(jmxName, "maxTotal"));
            assertEquals(2, server.getAttribute(BESCompatible.compatibleObjectName("main"), "initialSize"));
            assertTrue(output.getAll().contains("The pool main borrowed one connection with name main"), output.getAll());
            assertTrue(output.getAll().contains("The pool main returned one connection with name main"), output.getAll());
        } finally {
            System.clearProperty(ROOT);
        }
        assertFalse(server.isRegistered(jmxName));
    }

    @Test
    void jtaManagedXaDataSourceCommitsAndRollsBack(@TempDir Path dir) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                XaApp.class.getName(), dir.toString()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("RESULT managed=true rolledBack=0/0 committed=1/1"), output);
        assertFalse(output.contains("NamedXAResource"), output);
        boolean named = false;
        try (DirectoryStream<Path> logs = Files.newDirectoryStream(dir)) {
            for (Path log : logs) {
                named |= new String(Files.readAllBytes(log), StandardCharsets.ISO_8859_1).contains("driverPool");
            }
        }
        assertTrue(named, "the transaction log names the driver pool");
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    public static class XaApp {

        public static void main(String[] args) throws Exception {
            ConfigurableApplicationContext context = SpringApplication.run(XaApp.class,
                    "--spring.main.web-application-type=none",
                    "--spring.jta.bes-transaction-manager.properties.log-file-dir=" + args[0],
                    "--spring.datasource.bes.url=jdbc:h2:mem:xa;DB_CLOSE_DELAY=-1",
                    "--spring.datasource.bes.username=sa",
                    "--spring.datasource.bes.driver-class-name=org.h2.jdbcx.JdbcDataSource",
                    "--spring.datasource.bes.resource-type=javax.sql.XADataSource",
                    "--spring.datasource.bes.jta-managed=true");
            DataSource dataSource = context.getBean(DataSource.class);
            Orders orders = context.getBean(Orders.class);
            orders.create();
            try {
                orders.insert(true);
            } catch (IllegalStateException expected) {
            }
            String rolledBack = orders.count();
            orders.insert(false);
            System.out.println("RESULT managed=" + (dataSource instanceof com.talvazo.enterprise.gjc.spi.managed.BasicManagedDataSource)
                    + " rolledBack=" + rolledBack + " committed=" + orders.count());
            context.close();
            System.exit(0);
        }

        @Bean
        Orders orders(DataSource dataSource) throws Exception {
            BesDataSourceProperties driverPool = new BesDataSourceProperties();
            driverPool.setName("driverPool");
            driverPool.setUrl("jdbc:h2:mem:driver;DB_CLOSE_DELAY=-1");
            driverPool.setDriverClassName("org.h2.Driver");
            driverPool.setResourceType("java.sql.Driver");
            driverPool.setJtaManaged("true");
            driverPool.afterPropertiesSet();
            return new Orders(new JdbcTemplate(dataSource), new JdbcTemplate(driverPool.initializeDataSourceBuilder().build()));
        }
    }

    public static class Orders {
        private final JdbcTemplate jdbc;
        private final JdbcTemplate driver;

        Orders(JdbcTemplate jdbc, JdbcTemplate driver) {
            this.jdbc = jdbc;
            this.driver = driver;
        }

        public void create() {
            jdbc.execute("create table orders(id int)");
            driver.execute("create table orders(id int)");
        }

        @Transactional
        public void insert(boolean fail) {
            jdbc.update("insert into orders values (?)", 1);
            driver.update("insert into orders values (?)", 1);
            if (fail) {
                throw new IllegalStateException("rolled back");
            }
        }

        public String count() {
            return jdbc.queryForObject("select count(*) from orders", Integer.class) + "/"
                    + driver.queryForObject("select count(*) from orders", Integer.class);
        }
    }
}
