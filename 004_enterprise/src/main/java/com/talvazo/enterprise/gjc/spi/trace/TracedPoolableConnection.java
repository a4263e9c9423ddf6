package com.talvazo.enterprise.gjc.spi.trace;

import com.talvazo.enterprise.gjc.pool.impl.GenericObjectPool;
import com.talvazo.enterprise.gjc.spi.PoolableConnection;
import com.talvazo.enterprise.gjc.spi.QueryReport;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import javax.management.ObjectName;

/**
 * Pooled connection that logs each borrow and return at info level, naming either its pool or the
 * connection as temporary.
 */
public class TracedPoolableConnection extends PoolableConnection {
    /**
     * Create a new TracedPoolableConnection.
     * 
     * @param conn
     *            the underlying {@link Connection}
     * @param pool
     *            the {@link GenericObjectPool} in which to pool those
     *            {@link Connection}s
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
    public TracedPoolableConnection(String name, Connection conn,
            GenericObjectPool<PoolableConnection> pool,
            ObjectName jmxName, Collection<String> disconnectSqlCodes,
            boolean fastFailValidation, QueryReport queryReport) {
        // The full constructor passes every setting through to PoolableConnection and adds no
        // state of its own.
        super(name, conn, pool, jmxName, disconnectSqlCodes,
                fastFailValidation, queryReport);
    }
    
    /**
     * Create a new Temporary TracedPoolableConnection.
     * 
     * @param conn
     *            the underlying {@link Connection}
     * @param pool
     *            the {@link GenericObjectPool} in which to pool those
     *            {@link Connection}s
     * @param jmxName
     *            JMX name
     * @param queryReport
     *            show slow query or not
     */
    public TracedPoolableConnection(String name, Connection conn,
            GenericObjectPool<PoolableConnection> pool,
            ObjectName jmxName, QueryReport queryReport) {
        // The temporary form passes no disconnect codes and turns fast-fail validation off.
        this(name, conn, pool, jmxName, null, false, queryReport);
    }

    @Override
    protected void activate() {
        // The superclass runs first, so the borrow is logged only after activation completes. A
        // really closed connection logs nothing.
        super.activate();
        if (!reallyClosed && log.isInfoEnabled()) {
            // A null pool marks a temporary connection and keeps pool.getName() from being called
            // on null.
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
        // If passivation throws, the exception propagates before any return is logged.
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
