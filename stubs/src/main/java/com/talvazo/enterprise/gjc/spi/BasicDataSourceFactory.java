/*
 * Stands in for the pool library's fork of BasicDataSourceFactory: builds the product's pool from its keys
 * (translated onto upstream Tomcat DBCP's settings), a JTA-managed pool when jtaManaged is set, and serves as
 * the JNDI object factory of JDBC resources.
 */
package com.talvazo.enterprise.gjc.spi;

import com.talvazo.enterprise.gjc.spi.managed.ext.BasicManagedDataSourceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.function.Consumer;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;

import jakarta.transaction.TransactionManager;

public class BasicDataSourceFactory extends org.apache.tomcat.dbcp.dbcp2.BasicDataSourceFactory {

    /** Key under which the transaction manager is published. */
    public static final String TRANSACTION_MANAGER = "jakarta.transaction.TransactionManager";

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws SQLException {
        if (!(obj instanceof Reference)) {
            return null;
        }
        Reference ref = (Reference) obj;
        Properties properties = new Properties();
        for (Enumeration<RefAddr> addrs = ref.getAll(); addrs.hasMoreElements();) {
            RefAddr addr = addrs.nextElement();
            if (addr.getContent() != null) {
                properties.setProperty(addr.getType(), addr.getContent().toString());
            }
        }
        try {
            return createDataSource(ref.getClassName(), properties);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException("Failure to create data source " + name, e);
        }
    }

    /**
     * A pool opening connections through its driver class, which may name a Driver or a data source class.
     * jtaManaged=true builds a managed pool for the resource type, enlisting connections in the transactions
     * of the published transaction manager.
     */
    public static org.apache.tomcat.dbcp.dbcp2.BasicDataSource createDataSource(String resourceType, Properties properties) throws Exception {
        if (Boolean.parseBoolean(properties.getProperty("jtaManaged"))) {
            TransactionManager tm = (TransactionManager) TransactionResourceUtils.getTransactionItem(TRANSACTION_MANAGER);
            if (tm == null) {
                throw new SQLException("No transaction manager for the jta-managed data source " + properties.getProperty("name"));
            }
            return BasicManagedDataSourceFactory.createManagedDataSource(tm, resourceType, properties);
        }
        BasicDataSource dataSource = new BasicDataSource();
        configDataSource(properties, dataSource);
        if (dataSource.isCreateOnInitialize()) {
            dataSource.start();
        }
        return dataSource;
    }

    /** Applies the product's keys to a pool. */
    public static void configDataSource(Properties p, org.apache.tomcat.dbcp.dbcp2.BasicDataSource ds) throws SQLException {
        BasicDataSource plain = ds instanceof BasicDataSource ? (BasicDataSource) ds : null;
        com.talvazo.enterprise.gjc.spi.managed.BasicManagedDataSource managed =
                ds instanceof com.talvazo.enterprise.gjc.spi.managed.BasicManagedDataSource
                        ? (com.talvazo.enterprise.gjc.spi.managed.BasicManagedDataSource) ds : null;
        text(p, "name", v -> { if (plain != null) plain.setName(v); if (managed != null) managed.setName(v); });
        text(p, "jmxName", ds::setJmxName);
        text(p, "driverClassName", ds::setDriverClassName);
        text(p, "url", ds::setUrl);
        text(p, "username", ds::setUsername);
        text(p, "password", ds::setPassword);
        text(p, "defaultAutoCommit", v -> ds.setDefaultAutoCommit(Boolean.valueOf(v)));
        text(p, "defaultReadOnly", v -> ds.setDefaultReadOnly(Boolean.valueOf(v)));
        text(p, "isolationLevel", v -> ds.setDefaultTransactionIsolation(isolationLevel(v)));
        text(p, "defaultCatalog", ds::setDefaultCatalog);
        text(p, "cacheState", v -> ds.setCacheState(Boolean.parseBoolean(v)));
        text(p, "lifo", v -> ds.setLifo(Boolean.parseBoolean(v)));
        text(p, "maxPoolSize", v -> ds.setMaxTotal(Integer.parseInt(v)));
        text(p, "maxIdle", v -> ds.setMaxIdle(Integer.parseInt(v)));
        text(p, "minIdle", v -> ds.setMinIdle(Integer.parseInt(v)));
        text(p, "initialPoolSize", v -> ds.setInitialSize(Integer.parseInt(v)));
        text(p, "maxWaitTimeInMillis", v -> ds.setMaxWaitMillis(Long.parseLong(v)));
        text(p, "testOnCreate", v -> ds.setTestOnCreate(Boolean.parseBoolean(v)));
        text(p, "testOnBorrow", v -> ds.setTestOnBorrow(Boolean.parseBoolean(v)));
        text(p, "testOnReturn", v -> ds.setTestOnReturn(Boolean.parseBoolean(v)));
        text(p, "testWhileIdle", v -> ds.setTestWhileIdle(Boolean.parseBoolean(v)));
        text(p, "timeBetweenEvictionRunsMillis", v -> ds.setTimeBetweenEvictionRunsMillis(Long.parseLong(v)));
        text(p, "numTestsPerEvictionRun", v -> ds.setNumTestsPerEvictionRun(Integer.parseInt(v)));
        text(p, "evictionPolicyClassName", ds::setEvictionPolicyClassName);
        // idleTimeout (seconds) evicts idle connections above minIdle; maxEvictableIdleTimeout (ms) evicts any
        text(p, "idleTimeout", v -> { if (Integer.parseInt(v) > 0) { ds.setMinEvictableIdleTimeMillis(-1L);
            ds.setSoftMinEvictableIdleTimeMillis(Integer.parseInt(v) * 1000L); } });
        text(p, "maxEvictableIdleTimeout", v -> { if (Long.parseLong(v) > 0) ds.setMinEvictableIdleTimeMillis(Long.parseLong(v)); });
        text(p, "validationQuery", ds::setValidationQuery);
        text(p, "validationQueryTimeout", v -> ds.setValidationQueryTimeout(Math.max(0, Integer.parseInt(v))));
        text(p, "validateAtmostOncePeriodInSeconds", v -> validatePeriod(plain, managed, Integer.parseInt(v) * 1000));
        text(p, "validateAtmostPeriodInMilliSeconds", v -> validatePeriod(plain, managed, Integer.parseInt(v)));
        text(p, "accessToUnderlyingConnectionAllowed", v -> ds.setAccessToUnderlyingConnectionAllowed(Boolean.parseBoolean(v)));
        text(p, "connectionLeakTimeoutInSeconds", v -> { if (Integer.parseInt(v) > 0) {
            ds.setRemoveAbandonedTimeout(Integer.parseInt(v));
            boolean recover = Boolean.parseBoolean(p.getProperty("enableLeakageRecovery"));
            ds.setRemoveAbandonedOnBorrow(recover);
            ds.setRemoveAbandonedOnMaintenance(recover); } });
        text(p, "logAbandoned", v -> ds.setLogAbandoned(Boolean.parseBoolean(v)));
        text(p, "abandonedUsageTracking", v -> ds.setAbandonedUsageTracking(Boolean.parseBoolean(v)));
        text(p, "poolPreparedStatements", v -> ds.setPoolPreparedStatements(Boolean.parseBoolean(v)));
        // the fork's statement pooling is upstream's prepared-statement pooling
        text(p, "poolStatements", v -> { if (Boolean.parseBoolean(v)) ds.setPoolPreparedStatements(true); });
        text(p, "statementCacheSize", v -> { if (Integer.parseInt(v) > 0) ds.setMaxOpenPreparedStatements(Integer.parseInt(v)); });
        text(p, "statementTimeoutInSeconds", v -> { if (Integer.parseInt(v) > -1) ds.setDefaultQueryTimeout(Integer.valueOf(v)); });
        text(p, "connectionInitSqls", v -> ds.setConnectionInitSqls(Arrays.asList(v.split(";"))));
        text(p, "connectionProperties", ds::setConnectionProperties);
        text(p, "maxConnectionAge", v -> { if (Long.parseLong(v) > 0) ds.setMaxConnLifetimeMillis(Long.parseLong(v) * 1000); });
        text(p, "logExpiredConnections", v -> ds.setLogExpiredConnections(Boolean.parseBoolean(v)));
        text(p, "rollbackOnReturn", v -> ds.setRollbackOnReturn(Boolean.parseBoolean(v)));
        text(p, "enableAutoCommitOnReturn", v -> ds.setAutoCommitOnReturn(Boolean.parseBoolean(v)));
        text(p, "fastFailValidation", v -> ds.setFastFailValidation(Boolean.parseBoolean(v)));
        text(p, "disconnectionSqlCodes", v -> ds.setDisconnectionSqlCodes(Arrays.asList(v.split(","))));
        text(p, "fetchSize", v -> { if (plain != null) plain.setDefaultFetchSize(Integer.parseInt(v));
            if (managed != null) managed.setDefaultFetchSize(Integer.parseInt(v)); });
        text(p, "usingTrace", v -> { if (plain != null) plain.setUsingTrace(Boolean.parseBoolean(v));
            if (managed != null) managed.setUsingTrace(Boolean.parseBoolean(v)); });
        text(p, "registryCompatibleMbean", v -> { if (plain != null) plain.setRegistryCompatibleMbean(Boolean.parseBoolean(v));
            if (managed != null) managed.setRegistryCompatibleMbean(Boolean.parseBoolean(v)); });
        text(p, "createOnInitialize", v -> { if (plain != null) plain.setCreateOnInitialize(Boolean.parseBoolean(v));
            if (managed != null) managed.setCreateOnInitialize(Boolean.parseBoolean(v)); });
    }

    /** A level name (NONE, READ_UNCOMMITTED, READ_COMMITTED, REPEATABLE_READ, SERIALIZABLE) or its number. */
    static int isolationLevel(String level) {
        switch (level.trim().toUpperCase()) {
            case "NONE": return Connection.TRANSACTION_NONE;
            case "READ_UNCOMMITTED": return Connection.TRANSACTION_READ_UNCOMMITTED;
            case "READ_COMMITTED": return Connection.TRANSACTION_READ_COMMITTED;
            case "REPEATABLE_READ": return Connection.TRANSACTION_REPEATABLE_READ;
            case "SERIALIZABLE": return Connection.TRANSACTION_SERIALIZABLE;
            default:
                try {
                    return Integer.parseInt(level.trim());
                } catch (NumberFormatException e) {
                    // as upstream: an unknown level leaves the driver's default
                    return -1;
                }
        }
    }

    private static void validatePeriod(BasicDataSource plain,
            com.talvazo.enterprise.gjc.spi.managed.BasicManagedDataSource managed, int millis) {
        if (plain != null) plain.setValidateAtmostPeriodInMilliSeconds(millis);
        if (managed != null) managed.setValidateAtmostPeriodInMilliSeconds(millis);
    }

    private static void text(Properties p, String key, Consumer<String> setter) {
        String value = p.getProperty(key);
        if (value != null) {
            setter.accept(value);
        }
    }
}
