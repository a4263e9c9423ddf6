/*
 * Stands in for the pool library's fork of BasicDataSource: upstream Tomcat DBCP's BasicDataSource plus the
 * product's settings (pool name, fetch size, validate-at-most-once period, traced connections,
 * create on initialize) and the product's JMX view of the pool, registered under the pool's JMX name (and the
 * compatible name when asked) in place of upstream's own registration.
 */
package com.talvazo.enterprise.gjc.spi;

import com.talvazo.enterprise.gjc.pool.impl.GenericObjectPool;
import com.talvazo.enterprise.gjc.spi.jmx.BESCompatible;
import com.talvazo.enterprise.gjc.spi.jmx.BasicDataSourceMBean;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp2.ConnectionFactory;
import org.apache.tomcat.dbcp.dbcp2.DataSourceConnectionFactory;
import org.apache.tomcat.dbcp.dbcp2.managed.TransactionRegistry;
import org.apache.tomcat.dbcp.pool2.impl.AbandonedConfig;
import org.apache.tomcat.dbcp.pool2.impl.GenericObjectPoolConfig;
import org.apache.tomcat.util.IntrospectionUtils;

public class BasicDataSource extends org.apache.tomcat.dbcp.dbcp2.BasicDataSource {

    private final Options options = new Options();

    public String getName() { return options.name; }
    public void setName(String name) { options.name = name; }
    public void setDefaultFetchSize(int fetchSize) { options.fetchSize = fetchSize; }
    public void setValidateAtmostPeriodInMilliSeconds(int period) { options.validatePeriodMillis = period; }
    public void setUsingTrace(boolean usingTrace) { options.usingTrace = usingTrace; }
    public void setRegistryCompatibleMbean(boolean compatible) { options.registryCompatibleMbean = compatible; }
    public boolean isCreateOnInitialize() { return options.createOnInitialize; }
    public void setCreateOnInitialize(boolean createOnInitialize) { options.createOnInitialize = createOnInitialize; }

    /** The product's view of the pool is registered under this name; upstream registers nothing itself. */
    @Override
    public void setJmxName(String jmxName) { options.jmxName = jmxName; }

    /** A driver class opens connections as upstream does; a data source class is instantiated and asked. */
    @Override
    protected ConnectionFactory createConnectionFactory() throws SQLException {
        Object instance;
        try {
            Class<?> type = Class.forName(getDriverClassName(), true, Thread.currentThread().getContextClassLoader());
            if (Driver.class.isAssignableFrom(type)) {
                return super.createConnectionFactory();
            }
            instance = type.getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return super.createConnectionFactory();
        }
        IntrospectionUtils.setProperty(instance, "url", getUrl());
        if (instance instanceof ConnectionPoolDataSource) {
            return new ConnectionPoolDataSourceConnectionFactory((ConnectionPoolDataSource) instance, getUsername(), getPassword());
        }
        if (instance instanceof DataSource) {
            return new DataSourceConnectionFactory((DataSource) instance, getUsername(), getPassword());
        }
        throw new SQLException("Data source class '" + getDriverClassName() + "' needs jta-managed");
    }

    @Override
    protected org.apache.tomcat.dbcp.dbcp2.PoolableConnectionFactory createPoolableConnectionFactory(
            ConnectionFactory driverConnectionFactory) throws SQLException {
        return options.factory(this, driverConnectionFactory, null);
    }

    @Override
    protected org.apache.tomcat.dbcp.pool2.impl.GenericObjectPool<org.apache.tomcat.dbcp.dbcp2.PoolableConnection> createObjectPool(
            org.apache.tomcat.dbcp.dbcp2.PoolableConnectionFactory factory,
            GenericObjectPoolConfig<org.apache.tomcat.dbcp.dbcp2.PoolableConnection> poolConfig, AbandonedConfig abandonedConfig) {
        return options.pool(factory, poolConfig, abandonedConfig);
    }

    @Override
    protected synchronized DataSource createDataSource() throws SQLException {
        DataSource dataSource = super.createDataSource();
        options.register(this);
        return dataSource;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return options.withFetchSize(super.getConnection());
    }

    @Override
    public synchronized void close() throws SQLException {
        options.unregister();
        super.close();
    }

    /** The product's settings and behaviour shared by this pool and the managed one. */
    public static final class Options {
        public String name;
        String jmxName;
        int fetchSize;
        long validatePeriodMillis;
        boolean usingTrace;
        boolean registryCompatibleMbean;
        boolean createOnInitialize;
        private final List<ObjectName> registered = new ArrayList<>();

        public void setJmxName(String jmxName) { this.jmxName = jmxName; }
        public void setFetchSize(int fetchSize) { this.fetchSize = fetchSize; }
        public void setValidatePeriodMillis(long period) { this.validatePeriodMillis = period; }
        public void setUsingTrace(boolean usingTrace) { this.usingTrace = usingTrace; }
        public void setRegistryCompatibleMbean(boolean compatible) { this.registryCompatibleMbean = compatible; }
        public boolean isCreateOnInitialize() { return createOnInitialize; }
        public void setCreateOnInitialize(boolean createOnInitialize) { this.createOnInitialize = createOnInitialize; }

        /** The connection factory with the pool's settings, as upstream builds its own. */
        public PoolableConnectionFactory factory(org.apache.tomcat.dbcp.dbcp2.BasicDataSource ds,
                ConnectionFactory connectionFactory, TransactionRegistry registry) throws SQLException {
            PoolableConnectionFactory f = new PoolableConnectionFactory(connectionFactory, null, name, registry,
                    usingTrace, validatePeriodMillis);
            f.setValidationQuery(ds.getValidationQuery());
            f.setValidationQueryTimeout(ds.getValidationQueryTimeoutDuration());
            f.setConnectionInitSql(ds.getConnectionInitSqls());
            f.setDefaultReadOnly(ds.getDefaultReadOnly());
            f.setDefaultAutoCommit(ds.getDefaultAutoCommit());
            f.setDefaultTransactionIsolation(ds.getDefaultTransactionIsolation());
            f.setDefaultCatalog(ds.getDefaultCatalog());
            f.setDefaultSchema(ds.getDefaultSchema());
            f.setCacheState(ds.getCacheState());
            f.setPoolStatements(ds.isPoolPreparedStatements());
            f.setClearStatementPoolOnReturn(ds.isClearStatementPoolOnReturn());
            f.setMaxOpenPreparedStatements(ds.getMaxOpenPreparedStatements());
            f.setMaxConn(ds.getMaxConnDuration());
            f.setRollbackOnReturn(ds.getRollbackOnReturn());
            f.setAutoCommitOnReturn(ds.getAutoCommitOnReturn());
            f.setDefaultQueryTimeout(ds.getDefaultQueryTimeoutDuration());
            f.setFastFailValidation(ds.getFastFailValidation());
            f.setDisconnectionSqlCodes(ds.getDisconnectionSqlCodes());
            validateConnectionFactory(f);
            return f;
        }

        public GenericObjectPool<org.apache.tomcat.dbcp.dbcp2.PoolableConnection> pool(
                org.apache.tomcat.dbcp.dbcp2.PoolableConnectionFactory factory,
                GenericObjectPoolConfig<org.apache.tomcat.dbcp.dbcp2.PoolableConnection> poolConfig, AbandonedConfig abandonedConfig) {
            if (abandonedConfig != null && !abandonedConfig.getRemoveAbandonedOnBorrow()
                    && !abandonedConfig.getRemoveAbandonedOnMaintenance()) {
                abandonedConfig = null;
            }
            return new GenericObjectPool<>(name, factory, poolConfig, abandonedConfig);
        }

        public Connection withFetchSize(Connection conn) {
            if (fetchSize <= 0) {
                return conn;
            }
            return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                    (proxy, method, args) -> {
                        Object result;
                        try {
                            result = method.invoke(conn, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        if (result instanceof Statement) {
                            ((Statement) result).setFetchSize(fetchSize);
                        }
                        return result;
                    });
        }

        public synchronized void register(org.apache.tomcat.dbcp.dbcp2.BasicDataSource ds) throws SQLException {
            if (jmxName == null || !registered.isEmpty()) {
                return;
            }
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            try {
                ObjectName objectName = new ObjectName(jmxName);
                server.registerMBean(new MXBeanView(ds, this), objectName);
                registered.add(objectName);
                BESCompatible.registered(name, objectName);
                if (registryCompatibleMbean) {
                    ObjectName alias = BESCompatible.compatibleObjectName(name);
                    server.registerMBean(new BasicDataSourceMBean(server, objectName), alias);
                    registered.add(alias);
                }
            } catch (Exception e) {
                throw new SQLException("Failure to register the MBean of data source " + name, e);
            }
        }

        public synchronized void unregister() {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            for (ObjectName objectName : registered) {
                BESCompatible.unregistered(objectName);
                try {
                    server.unregisterMBean(objectName);
                } catch (Exception ignored) {
                }
            }
            registered.clear();
        }
    }

    /** The product's MXBean view of a pool; upstream's pool cannot also be this MXBean. */
    public static class MXBeanView extends AbstractBasicDataSource implements BasicDataSourceMXBean {
        private final org.apache.tomcat.dbcp.dbcp2.BasicDataSource ds;
        private final Options options;

        MXBeanView(org.apache.tomcat.dbcp.dbcp2.BasicDataSource ds, Options options) {
            this.ds = ds;
            this.options = options;
        }

        private org.apache.tomcat.dbcp.pool2.impl.GenericObjectPool<?> pool() {
            return ds.getConnectionPool();
        }

        @Override @Deprecated public String getPassword() { return ds.getPassword(); }
        @Override public boolean getAbandonedUsageTracking() { return ds.getAbandonedUsageTracking(); }
        @Override public boolean getCacheState() { return ds.getCacheState(); }
        @Override public boolean getUseDriverForState() { return false; }
        @Override public String[] getConnectionInitSqlsAsArray() { return ds.getConnectionInitSqlsAsArray(); }
        @Override public Boolean getDefaultAutoCommit() { return ds.getDefaultAutoCommit(); }
        @Override public String getDefaultCatalog() { return ds.getDefaultCatalog(); }
        @Override public Boolean getDefaultReadOnly() { return ds.getDefaultReadOnly(); }
        @Override public String getDefaultSchema() { return ds.getDefaultSchema(); }
        @Override public int getDefaultTransactionIsolation() { return ds.getDefaultTransactionIsolation(); }
        @Override public String[] getDisconnectionSqlCodesAsArray() { return ds.getDisconnectionSqlCodesAsArray(); }
        @Override public String getDriverClassName() { return ds.getDriverClassName(); }
        @Override public boolean getFastFailValidation() { return ds.getFastFailValidation(); }
        @Override public int getInitialSize() { return ds.getInitialSize(); }
        @Override public boolean getLifo() { return ds.getLifo(); }
        @Override public boolean getLogAbandoned() { return ds.getLogAbandoned(); }
        @Override public boolean getLogExpiredConnections() { return ds.getLogExpiredConnections(); }
        @Override public long getMaxConnLifetimeMillis() { return ds.getMaxConnDuration().toMillis(); }
        @Override public int getMaxIdle() { return ds.getMaxIdle(); }
        @Override public int getMaxOpenPreparedStatements() { return ds.getMaxOpenPreparedStatements(); }
        @Override public int getPoolStatementSize() { return 0; }
        @Override public int getMaxTotal() { return ds.getMaxTotal(); }
        @Override public long getMaxWaitMillis() { return ds.getMaxWaitDuration().toMillis(); }
        @Override public long getMaxEvictableIdleTimeMillis() { return ds.getMinEvictableIdleDuration().toMillis(); }
        @Override public long getMinEvictableIdleTimeMillis() { return ds.getSoftMinEvictableIdleDuration().toMillis(); }
        @Override public int getMinIdle() { return ds.getMinIdle(); }
        @Override public int getNumActive() { return ds.getNumActive(); }
        @Override public int getNumIdle() { return ds.getNumIdle(); }
        @Override public int getNumTestsPerEvictionRun() { return ds.getNumTestsPerEvictionRun(); }
        @Override public boolean getRemoveAbandonedOnBorrow() { return ds.getRemoveAbandonedOnBorrow(); }
        @Override public boolean getRemoveAbandonedOnMaintenance() { return ds.getRemoveAbandonedOnMaintenance(); }
        @Override public int getRemoveAbandonedTimeout() { return (int) ds.getRemoveAbandonedTimeoutDuration().getSeconds(); }
        @Override public boolean getTestOnBorrow() { return ds.getTestOnBorrow(); }
        @Override public boolean getTestOnCreate() { return ds.getTestOnCreate(); }
        @Override public boolean getTestWhileIdle() { return ds.getTestWhileIdle(); }
        @Override public long getTimeBetweenEvictionRunsMillis() { return ds.getDurationBetweenEvictionRuns().toMillis(); }
        @Override public String getUrl() { return ds.getUrl(); }
        @Override public String getUsername() { return ds.getUsername(); }
        @Override public String getValidationQuery() { return ds.getValidationQuery(); }
        @Override public int getValidationQueryTimeout() { return (int) ds.getValidationQueryTimeoutDuration().getSeconds(); }
        @Override public boolean isAccessToUnderlyingConnectionAllowed() { return ds.isAccessToUnderlyingConnectionAllowed(); }
        @Override public boolean isClosed() { return ds.isClosed(); }
        @Override public boolean isPoolPreparedStatements() { return ds.isPoolPreparedStatements(); }
        @Override public boolean isPoolStatements() { return ds.isPoolPreparedStatements(); }
        @Override public long getBorrowedCount() { return pool() == null ? 0 : pool().getBorrowedCount(); }
        @Override public long getReturnedCount() { return pool() == null ? 0 : pool().getReturnedCount(); }
        @Override public long getCreatedCount() { return pool() == null ? 0 : pool().getCreatedCount(); }
        @Override public long getDestroyedCount() { return pool() == null ? 0 : pool().getDestroyedCount(); }
        @Override public long getDestroyedByBorrowValidationCount() { return pool() == null ? 0 : pool().getDestroyedByBorrowValidationCount(); }
        @Override public long getDestroyedByEvictorCount() { return pool() == null ? 0 : pool().getDestroyedByEvictorCount(); }
        @Override public long getConnectionLeakCount() { return pool() instanceof GenericObjectPool ? ((GenericObjectPool<?>) pool()).getAbandonedCount() : 0; }
        @Override public int getNumWaiters() { return pool() == null ? 0 : pool().getNumWaiters(); }
        @Override public long getMeanActiveTimeMillis() { return pool() == null ? 0 : pool().getMeanActiveTimeMillis(); }
        @Override public long getMeanBorrowWaitTimeMillis() { return pool() == null ? 0 : pool().getMeanBorrowWaitTimeMillis(); }
        @Override public long getMeanIdleTimeMillis() { return pool() == null ? 0 : pool().getMeanIdleTimeMillis(); }
        @Override public String getSuspendState() { return "NONE"; }
        @Override public int getSuspendCode() { return 0; }
        @Override public void restart() throws SQLException { ds.restart(); }
        @Override public void start() throws SQLException { ds.start(); }
    }
}
