/*
 * Runs TxApp in a child JVM with the test's class path and a temporary log directory. It then
 * checks the RESULT line TxApp prints and that transaction log files named with the apptx prefix
 * appeared there. In the child, Spring Boot auto-configuration supplies a JtaTransactionManager.
 * Orders enlists an H2 XA resource in the current JTA transaction inside a @Transactional method,
 * once failing and once succeeding, and counts rows over a plain connection. RESULT reports
 * whether Spring's wrapped manager is the one held in TransactionGlobals, how often the customizer
 * ran, and the row counts after the rollback and the commit.
 */
package com.talvazo.enterprise.transaction.spring.boot.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvazo.enterprise.transaction.TransactionGlobals;

import jakarta.transaction.TransactionManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.XAConnection;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.transaction.TransactionManagerCustomizer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.jta.JtaTransactionManager;

/**
 * A Spring Boot application with the starter, run in its own JVM because the transaction manager
 * is one per JVM.
 */
class BesTransactionAutoConfigureTest {

    @Test
    void bootApplicationCommitsAndRollsBackOverTheJtaManager(@TempDir Path dir) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The single program argument is the directory the child passes on as the transaction log
        // directory.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                TxApp.class.getName(), dir.resolve("txlog").toString())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // If the child has not exited within 60 seconds, the assertion fails before exitValue is
        // read.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output);
        // Expected: a shared manager, one customizer call, 0 rows after the failed insert and 1
        // after the committed one.
        assertTrue(output.contains("RESULT manager=true customized=1 rolledBack=0 committed=1"), output);
        // The apptx prefix comes from the log-file-name property TxApp sets.
        String[] logs = dir.resolve("txlog").toFile().list((d, name) -> name.startsWith("apptx"));
        assertTrue(logs != null && logs.length > 0, output);
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    public static class TxApp {
        /**
         * Static so that the customizer bean and main, both in the child JVM, see the same
         * counter.
         */
        static final AtomicInteger customized = new AtomicInteger();

        public static void main(String[] args) throws Exception {
            // No web server is started; the log directory and file name are passed as command-line
            // properties.
            ConfigurableApplicationContext context = SpringApplication.run(TxApp.class,
                    "--spring.main.web-application-type=none",
                    "--spring.jta.bes-transaction-manager.properties.log-file-dir=" + args[0],
                    "--spring.jta.bes-transaction-manager.properties.log-file-name=apptx");
            JtaTransactionManager jta = context.getBean(JtaTransactionManager.class);
            Orders orders = context.getBean(Orders.class);
            try {
                // insert(true) inserts a row and then throws IllegalStateException, a
                // RuntimeException, which by Spring's default rule rolls the transaction back.
                orders.insert(true);
            } catch (IllegalStateException expected) {
            }
            // Counted over a plain connection after the failed call, so 0 shows the rollback undid
            // the insert.
            int rolledBack = orders.count();
            orders.insert(false);
            System.out.println("RESULT manager="
                    + (jta.getTransactionManager() == TransactionGlobals.getGlobalItem(
                            "jakarta.transaction.TransactionManager"))
                    + " customized=" + customized.get() + " rolledBack=" + rolledBack
                    + " committed=" + orders.count());
            context.close();
            // The parent asserts exit code 0, and System.exit ends the child even if non-daemon
            // threads are still running.
            System.exit(0);
        }

        @Bean
        TransactionManagerCustomizer<JtaTransactionManager> countingCustomizer() {
            // Counts each time Boot applies it to the JtaTransactionManager; RESULT expects
            // exactly 1.
            return manager -> customized.incrementAndGet();
        }

        @Bean
        Orders orders(PlatformTransactionManager transactionManager) throws Exception {
            // The cast expects the auto-configured PlatformTransactionManager to be a
            // JtaTransactionManager, and throws ClassCastException otherwise.
            return new Orders(((JtaTransactionManager) transactionManager).getTransactionManager());
        }
    }

    public static class Orders {
        private final TransactionManager transactionManager;
        /**
         * One data source serves both the XA connections used in insert and the plain connections
         * used in count.
         */
        private final JdbcDataSource xaDataSource = new JdbcDataSource();

        Orders(TransactionManager transactionManager) throws Exception {
            this.transactionManager = transactionManager;
            // DB_CLOSE_DELAY=-1 keeps the in-memory database, and so the table, alive after the
            // constructor's connection closes.
            xaDataSource.setURL("jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1");
            try (Connection connection = xaDataSource.getConnection();
                    Statement statement = connection.createStatement()) {
                statement.execute("create table orders(id int)");
            }
        }

        @Transactional
        public void insert(boolean fail) throws Exception {
            XAConnection xaConnection = xaDataSource.getXAConnection();
            // The enlistment relies on @Transactional having begun a JTA transaction, which
            // getTransaction returns; the insert below then runs inside it.
            transactionManager.getTransaction().enlistResource(xaConnection.getXAResource());
            try (Statement statement = xaConnection.getConnection().createStatement()) {
                statement.execute("insert into orders values (1)");
            }
            // The throw comes after the insert, so the row exists until rollback removes it.
            if (fail) {
                throw new IllegalStateException("rolled back");
            }
        }

        public int count() throws Exception {
            try (Connection connection = xaDataSource.getConnection();
                    Statement statement = connection.createStatement();
                    ResultSet rs = statement.executeQuery("select count(*) from orders")) {
                // count(*) yields exactly one row, so next is called once without checking its
                // result.
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
