package com.talvazo.enterprise.gjc.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import javax.management.ObjectName;
import javax.naming.StringRefAddr;

import org.apache.naming.ResourceRef;
import org.apache.naming.factory.ResourceFactory;
import org.junit.jupiter.api.Test;

class BasicDataSourceFactoryTest {

    private static Properties keys(String... pairs) {
        Properties properties = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            properties.setProperty(pairs[i], pairs[i + 1]);
        }
        return properties;
    }

    @Test
    void productKeysAreTranslatedOntoThePool() throws Exception {
        BasicDataSource ds = (BasicDataSource) BasicDataSourceFactory.createDataSource("java.sql.Driver", keys(
                "maxPoolSize", "7", "initialPoolSize", "3", "maxWaitTimeInMillis", "1500", "idleTimeout", "120",
                "maxEvictableIdleTimeout", "600000", "connectionLeakTimeoutInSeconds", "45", "enableLeakageRecovery", "true",
                "statementCacheSize", "20", "statementTimeoutInSeconds", "-1", "maxConnectionAge", "30",
                "connectionInitSqls", "set a=1;set b=2", "isolationLevel", "REPEATABLE_READ"));
        assertEquals(7, ds.getMaxTotal());
        assertEquals(3, ds.getInitialSize());
        assertEquals(1500, ds.getMaxWaitDuration().toMillis());
        assertEquals(120000, ds.getSoftMinEvictableIdleDuration().toMillis());
        assertEquals(600000, ds.getMinEvictableIdleDuration().toMillis());
        assertEquals(45, ds.getRemoveAbandonedTimeoutDuration().getSeconds());
        assertTrue(ds.getRemoveAbandonedOnBorrow() && ds.getRemoveAbandonedOnMaintenance());
        assertEquals(20, ds.getMaxOpenPreparedStatements());
        assertEquals(null, ds.getDefaultQueryTimeout());
        assertEquals(30000, ds.getMaxConnDuration().toMillis());
        assertEquals(2, ds.getConnectionInitSqls().size());
        assertEquals(Connection.TRANSACTION_REPEATABLE_READ, ds.getDefaultTransactionIsolation());
        assertFalse(((BasicDataSource) BasicDataSourceFactory.createDataSource(null,
                keys("connectionLeakTimeoutInSeconds", "45"))).getRemoveAbandonedOnBorrow());
    }

    @Test
    void jdbcResourceReferenceIsBuiltByThisFactory() throws Exception {
        ResourceRef ref = new ResourceRef("javax.sql.DataSource", null, "Shareable", "Container", true);
        String[] pairs = {"factory", BasicDataSourceFactory.class.getName(), "name", "jdbc/orders", "driverClassName", "org.h2.Driver", "url", "jdbc:h2:mem:jndi",
            "username", "sa", "maxPoolSize", "4", "jmxName", "com.talvazo.enterprise.management:type=datasources,name=jdbc/orders",
            "poolPreparedStatements", "false", "poolStatements", "true"};
        for (int i = 0; i < pairs.length; i += 2) {
            ref.add(new StringRefAddr(pairs[i], pairs[i + 1]));
        }
        BasicDataSource ds = (BasicDataSource) new ResourceFactory().getObjectInstance(ref, null, null, null);
        try (Connection connection = ds.getConnection()) {
            assertTrue(connection.isValid(1));
            assertTrue(ds.isPoolPreparedStatements());
            assertEquals(true, ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(pairs[13]), "poolStatements"));
        } finally {
            ds.close();
        }
        assertEquals("jdbc/orders", ds.getName());
        assertEquals(4, ds.getMaxTotal());
    }

    @Test
    void reclaimedLeaksAreCountedInThePoolsView() throws Exception {
        String jmxName = "com.talvazo.enterprise.management:type=datasources,name=leaky";
        BasicDataSource ds = (BasicDataSource) BasicDataSourceFactory.createDataSource("java.sql.Driver", keys("url", "jdbc:h2:mem:leaky",
                "maxPoolSize", "2", "connectionLeakTimeoutInSeconds", "1", "enableLeakageRecovery", "true", "jmxName", jmxName));
        try {
            ds.getConnection();
            Thread.sleep(1500);
            ds.getConnection().close();
            assertEquals(1L, ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(jmxName), "connectionLeakCount"));
        } finally {
            ds.close();
        }
    }

    @Test
    void isolationLevelsByNameOrNumber() {
        assertEquals(Connection.TRANSACTION_NONE, BasicDataSourceFactory.isolationLevel("none"));
        assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, BasicDataSourceFactory.isolationLevel("READ_UNCOMMITTED"));
        assertEquals(Connection.TRANSACTION_READ_COMMITTED, BasicDataSourceFactory.isolationLevel("READ_COMMITTED"));
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, BasicDataSourceFactory.isolationLevel("SERIALIZABLE"));
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, BasicDataSourceFactory.isolationLevel("8"));
        assertEquals(-1, BasicDataSourceFactory.isolationLevel("SNAPSHOTS"));
    }

    @Test
    void connectionIsValidatedAtMostOnceWithinThePeriod() throws Exception {
        assertEquals(2, validationsOverFourBorrows("60"));
        assertEquals(5, validationsOverFourBorrows("0"));
    }

    private static long validationsOverFourBorrows(String periodSeconds) throws Exception {
        String url = "jdbc:h2:mem:validate" + periodSeconds + ";DB_CLOSE_DELAY=-1";
        BasicDataSource ds = (BasicDataSource) BasicDataSourceFactory.createDataSource("java.sql.Driver", keys(
                "url", url, "maxPoolSize", "1", "initialPoolSize", "0", "testOnBorrow", "true",
                "connectionInitSqls", "create sequence if not exists checks",
                "validationQuery", "select next value for checks", "validateAtmostOncePeriodInSeconds", periodSeconds));
        try {
            for (int i = 0; i < 3; i++) {
                ds.getConnection().close();
            }
            try (Connection connection = ds.getConnection();
                    ResultSet rs = connection.createStatement().executeQuery("select current value for checks")) {
                rs.next();
                return rs.getLong(1);
            }
        } finally {
            ds.close();
        }
    }
}
