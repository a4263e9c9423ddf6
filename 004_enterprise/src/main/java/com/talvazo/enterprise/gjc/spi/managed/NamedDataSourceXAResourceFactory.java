/*
 * Supplies the transaction manager with XA resources that carry this factory's name. Each
 * getNamedXAResource call borrows a connection from managedDataSource and asks the data source's
 * transaction registry for that connection's XAResource. It wraps the result under the name and
 * remembers the connection, keyed by the wrapper. returnNamedXAResource closes that connection.
 * Calls must be paired: the connection stays borrowed until its wrapper is returned.
 */
package com.talvazo.enterprise.gjc.spi.managed;

import org.apache.geronimo.transaction.manager.NamedXAResource;
import org.apache.geronimo.transaction.manager.NamedXAResourceFactory;
import org.apache.geronimo.transaction.manager.WrapperNamedXAResource;
import org.apache.tomcat.dbcp.dbcp2.managed.TransactionRegistry;

import jakarta.transaction.SystemException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.xa.XAResource;

public class NamedDataSourceXAResourceFactory implements NamedXAResourceFactory {

    private String name;
    private BasicManagedDataSource managedDataSource;
    /**
     * Keys are the exact wrapper objects handed out by getNamedXAResource, so callers must return
     * the same object to release its connection.
     */
    private final Map<NamedXAResource, Connection> connections = new HashMap<>();

    /**
     * Constructor for NamedDataSourceXAResourceFactory.
     * 
     * @param name String
     * @param managedDataSource BasicManagedDataSource
     */
    public NamedDataSourceXAResourceFactory(String name, BasicManagedDataSource managedDataSource) {
        this.name = name;
        this.managedDataSource = managedDataSource;
    }

    /**
     * Method getName.
     * 
     * @return String
     * @see com.talvazo.enterprise.transaction.manager.NamedXAResourceFactory#getName()
     */
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public NamedXAResource getNamedXAResource() throws SystemException {
        Connection connection = null;
        try {
            connection = managedDataSource.getConnection();
            TransactionRegistry txRegistry = managedDataSource.getTransactionRegistry();
            XAResource xaResource = txRegistry.getXAResource(connection);
            // When the registry has no XAResource for this connection, the connection is closed at
            // once and null is returned, so nothing is tracked.
            if (xaResource == null) {
                connection.close();
                return null;
            } else {
                WrapperNamedXAResource namedXAResource = new WrapperNamedXAResource(xaResource, name);
                connections.put(namedXAResource, connection);
                return namedXAResource;
            } 
        } catch (SQLException sqlEx) {
            // Closing here keeps a failure after getConnection from leaving the connection
            // borrowed. Close errors are dropped so the original SQLException stays the cause.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ignored) {
                }
            }
            SystemException sysEx = new SystemException("Failure to get NamedXAResource for datasource "
                    + name + "!");
            sysEx.initCause(sqlEx);
            throw sysEx;
        }
    }
    
    @Override
    public void returnNamedXAResource(NamedXAResource namedXAResource) {
        // Removing before closing means a second return of the same wrapper, or an unknown one,
        // finds null and does nothing.
        Connection connection = connections.remove(namedXAResource);
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
        }
    }

}
