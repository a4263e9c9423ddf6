package com.talvazo.enterprise.gjc.spi.managed;

import com.talvazo.enterprise.gjc.pool.impl.GenericObjectPool;
import com.talvazo.enterprise.gjc.spi.PoolableConnection;
import com.talvazo.enterprise.gjc.spi.QueryReport;
import org.apache.tomcat.dbcp.dbcp2.managed.TransactionRegistry;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Executor;

import javax.management.ObjectName;

/**
 * Pooled connection that unregisters itself from the transaction registry when it is really closed.
 * 
 * @see com.talvazo.enterprise.gjc.spi.PoolableConnection
 */
public class PoolableManagedConnection extends PoolableConnection {

    private final TransactionRegistry transactionRegistry;
    
    /**
     * Create a new PoolableManagedConnection.
     * 
     * @param transactionRegistry TransactionRegistry
     * @param conn Connection
     * @param pool GenericObjectPool<PoolableConnection>
     */
    public PoolableManagedConnection(TransactionRegistry transactionRegistry, Connection conn, GenericObjectPool<PoolableConnection> pool) {
        // No name, no JMX registration, no disconnect codes, fast-fail validation on, no query
        // report.
        this(null, transactionRegistry, conn, pool, null, null, true , null);
    }

    /**
     * Create a new PoolableManagedConnection.
     * @param name the connection pool resource name. 
     * @param transactionRegistry the transaction registry.
     * @param conn the connection object.
     * @param pool if this connection belongs to a pool
     * @param jmxName jmx name to register
     * @param disconnectSQLCodes  a collection of sql-Codes indicating that the connection should be dropped
     * @param fastFailValidation true means that non-transient exceptions are immediately propagated during validation
     * @param queryReport the query report
     */
    public PoolableManagedConnection(String name, TransactionRegistry transactionRegistry, Connection conn, GenericObjectPool<PoolableConnection> pool,  ObjectName jmxName, Collection<String> disconnectSQLCodes, boolean fastFailValidation , QueryReport queryReport) {
        super(name, conn, pool, jmxName, disconnectSQLCodes, fastFailValidation , queryReport);
        this.transactionRegistry = transactionRegistry;
    }

    /**
     * getTransactionRegistry
     * 
     * @return TransactionRegistry
     */
    public TransactionRegistry getTransactionRegistry() {
        return transactionRegistry;
    }

    @Override
    public void reallyClose(Executor netTimeoutExecutor, boolean isNetworkTimeoutSupported) throws SQLException {
        // The finally block unregisters the connection even when the physical close throws, so the
        // registry holds no closed connections.
        try {
            super.reallyClose(netTimeoutExecutor, isNetworkTimeoutSupported);
        } finally {
            transactionRegistry.unregisterConnection(this);
        }
    }
}
