package com.talvazo.enterprise.gjc.spi.trace;

import com.talvazo.enterprise.gjc.pool.impl.GenericObjectPool;
import com.talvazo.enterprise.gjc.spi.PoolableConnection;
import com.talvazo.enterprise.gjc.spi.QueryReport;
import com.talvazo.enterprise.gjc.spi.managed.PoolableManagedConnection;
import org.apache.tomcat.dbcp.dbcp2.managed.TransactionRegistry;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import javax.management.ObjectName;

/**
 * Managed counterpart of TracedPoolableConnection, with the same borrow and return logging around
 * the transaction-aware superclass behaviour.
 */
public class TracedPoolableManagedConnection  extends PoolableManagedConnection{
    /**
     * Create a new TracedPoolableManagedConnection.
     *
     * @param transactionRegistry
     *            the transaction registry
     * @param conn
     *            the JDBC connection to wrap
     * @param pool
     *            the {@link GenericObjectPool} from which I am borrowed
     * @param jmxName
     *            JMX name
     * @param disconnectSqlCodes
     *            SQL_STATE codes considered fatal disconnection errors
     * @param fastFailValidation
     *            true means connections created by this factory will fast fail
     *            validation
     * @param queryReport
     *            show slow query or not
     */
    public TracedPoolableManagedConnection(String name, TransactionRegistry transactionRegistry,
            Connection conn, GenericObjectPool<PoolableConnection> pool,
            ObjectName jmxName, Collection<String> disconnectSqlCodes, boolean fastFailValidation, QueryReport queryReport) {
        super(name, transactionRegistry, conn, pool, jmxName,
                disconnectSqlCodes, fastFailValidation, queryReport);
    }

    @Override
    protected void activate() {
        // Logging follows a completed activation and is skipped for really closed connections or
        // when info logging is off.
        super.activate();
        if (!reallyClosed && log.isInfoEnabled()) {
            // A null pool means a temporary connection, and getName() is only called on a non-null
            // pool.
            if(pool == null) {
                log.info("Borrowed one temporary connection with name " + name);
            }
            else {
                log.info("The pool " + pool.getName() + " borrowed one connection with name " + name);
            }
        }
    }

    @Override
    protected void passivate() throws SQLException{
        // A SQLException from passivation leaves the return unlogged.
        super.passivate();
        if (!reallyClosed && log.isInfoEnabled()) {
            if(pool == null) {
                log.info("Returned one temporary connection with name " + name);
            }
            else {
                log.info("The pool " + pool.getName() + " returned one connection with name " + name);
            }
        }
    }
}
