package com.talvazo.enterprise.gjc.spi.datasources;

import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * Callbacks used by {@link PooledConnection}s to manage the pool they belong to.
 * 
 */
interface PooledConnectionManager {

    /**
     * Closes the connection pool identified by the given value.
     * @param password the value identifying the pool to close
     * @throws SQLException if an SQL error occurs while closing
     */
    void closePool(String password) throws SQLException;


    /**
     * Invalidates the PooledConnection in the pool.
     * 
     * @param pconn  the wrapper for the pooled connection to be invalidated
     * @throws SQLException if an SQL error occurs
     */
    void invalidate(PooledConnection pconn) throws SQLException;

    /**
     * Sets the database password used when creating new connections.
     *
     * @param password new password
     */
    void setPassword(String password);
}
