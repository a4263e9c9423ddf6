/*
 * Stands in for the pool library's fork of managed.BasicManagedDataSource: upstream Tomcat DBCP's
 * BasicManagedDataSource (jakarta transactions) with the product's settings of the fork BasicDataSource, a
 * transaction registry a subclass may set, the fields its subclass reads, and the recovery resource it
 * registers with the transaction manager.
 */
package com.talvazo.enterprise.gjc.spi.managed;

import com.talvazo.enterprise.gjc.spi.BasicDataSource;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.XAException;

import org.apache.geronimo.transaction.manager.NamedXAResource;
import org.apache.geronimo.transaction.manager.RecoverableTransactionManager;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.dbcp.dbcp2.ConnectionFactory;
import org.apache.tomcat.dbcp.dbcp2.managed.ManagedDataSource;
import org.apache.tomcat.dbcp.dbcp2.managed.TransactionRegistry;
import org.apache.tomcat.dbcp.dbcp2.managed.XAConnectionFactory;
import org.apache.tomcat.dbcp.pool2.impl.AbandonedConfig;
import org.apache.tomcat.dbcp.pool2.impl.GenericObjectPoolConfig;

public class BasicManagedDataSource extends org.apache.tomcat.dbcp.dbcp2.managed.BasicManagedDataSource {

    private static final Log log = LogFactory.getLog(BasicManagedDataSource.class);

    protected String name;
    protected Properties connectionProperties = new Properties();
    protected PrintWriter logWriter = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
    private final BasicDataSource.Options options = new BasicDataSource.Options();
    private TransactionRegistry transactionRegistry;
    private NamedDataSourceXAResourceFactory recoveryFactory;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; options.name = name; }
    public void setDefaultFetchSize(int fetchSize) { options.setFetchSize(fetchSize); }
    public void setValidateAtmostPeriodInMilliSeconds(int period) { options.setValidatePeriodMillis(period); }
    public void setUsingTrace(boolean usingTrace) { options.setUsingTrace(usingTrace); }
    public void setRegistryCompatibleMbean(boolean compatible) { options.setRegistryCompatibleMbean(compatible); }
    public boolean isCreateOnInitialize() { return options.isCreateOnInitialize(); }
    public void setCreateOnInitialize(boolean createOnInitialize) { options.setCreateOnInitialize(createOnInitialize); }

    @Override
    public void setJmxName(String jmxName) { options.setJmxName(jmxName); }

    @Override
    public void setConnectionProperties(String connectionProperties) {
        super.setConnectionProperties(connectionProperties);
        this.connectionProperties.clear();
        for (String entry : connectionProperties.split(";")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                this.connectionProperties.setProperty(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
            }
        }
    }

    @Override
    public void setLogWriter(PrintWriter logWriter) throws SQLException {
        super.setLogWriter(logWriter);
        this.logWriter = logWriter;
    }

    @SuppressWarnings("rawtypes")
    protected Class loadDriverClass() throws ClassNotFoundException {
        ClassLoader loader = getDriverClassLoader() != null ? getDriverClassLoader()
                : Thread.currentThread().getContextClassLoader();
        return Class.forName(getDriverClassName(), true, loader);
    }

    @Override
    public synchronized TransactionRegistry getTransactionRegistry() {
        return transactionRegistry != null ? transactionRegistry : super.getTransactionRegistry();
    }

    public synchronized void setTransactionRegistry(TransactionRegistry transactionRegistry) {
        this.transactionRegistry = transactionRegistry;
    }

    /** A driver's connections enlist as local XA resources named after the pool, which the transaction log needs. */
    @Override
    protected ConnectionFactory createConnectionFactory() throws SQLException {
        ConnectionFactory factory = super.createConnectionFactory();
        if (getXADataSource() != null) {
            return factory;
        }
        LocalXAConnectionFactory named = new LocalXAConnectionFactory(getTransactionManager(),
                ((org.apache.tomcat.dbcp.dbcp2.managed.LocalXAConnectionFactory) factory).getConnectionFactory());
        named.setResourceName(name);
        setTransactionRegistry(named.getTransactionRegistry());
        return named;
    }

    @Override
    protected DataSource createDataSourceInstance() throws SQLException {
        ManagedDataSource<org.apache.tomcat.dbcp.dbcp2.PoolableConnection> ds =
                new ManagedDataSource<>(getConnectionPool(), getTransactionRegistry());
        ds.setAccessToUnderlyingConnectionAllowed(isAccessToUnderlyingConnectionAllowed());
        return ds;
    }

    @Override
    protected org.apache.tomcat.dbcp.dbcp2.PoolableConnectionFactory createPoolableConnectionFactory(
            ConnectionFactory driverConnectionFactory) throws SQLException {
        return options.factory(this, driverConnectionFactory,
                ((XAConnectionFactory) driverConnectionFactory).getTransactionRegistry());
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
        if (recoveryFactory != null && getTransactionManager() instanceof RecoverableTransactionManager) {
            ((RecoverableTransactionManager) getTransactionManager()).unregisterNamedXAResourceFactory(name);
        }
        options.unregister();
        super.close();
    }

    /** Registers this pool with the transaction manager, which recovers its in-doubt branches. */
    public void registerRecoveryResource() {
        if (getTransactionManager() instanceof RecoverableTransactionManager) {
            recoveryFactory = new NamedDataSourceXAResourceFactory(name, this);
            ((RecoverableTransactionManager) getTransactionManager()).registerNamedXAResourceFactory(recoveryFactory);
        }
    }

    /** Reports the branches the resource still holds in doubt after recovery. */
    public void recoveryResource() throws Exception {
        if (recoveryFactory == null) {
            return;
        }
        NamedXAResource resource = recoveryFactory.getNamedXAResource();
        if (resource == null) {
            return;
        }
        try {
            int inDoubt = resource.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).length;
            if (inDoubt > 0) {
                log.warn("Data source " + name + " holds " + inDoubt + " in-doubt transaction branches");
            }
        } catch (XAException e) {
            log.warn("Failure to recover data source " + name, e);
        } finally {
            recoveryFactory.returnNamedXAResource(resource);
        }
    }
}
