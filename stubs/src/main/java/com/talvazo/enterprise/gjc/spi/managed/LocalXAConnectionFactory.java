/*
 * Stands in for the pool library's fork of managed.LocalXAConnectionFactory: upstream Tomcat DBCP's factory
 * whose local XA resources carry the pool's name for the transaction manager.
 */
package com.talvazo.enterprise.gjc.spi.managed;

import java.sql.Connection;
import java.sql.SQLException;

import jakarta.transaction.TransactionManager;

import org.apache.geronimo.transaction.manager.WrapperNamedXAResource;
import org.apache.tomcat.dbcp.dbcp2.ConnectionFactory;

public class LocalXAConnectionFactory extends org.apache.tomcat.dbcp.dbcp2.managed.LocalXAConnectionFactory {

    private String resourceName;

    public LocalXAConnectionFactory(TransactionManager transactionManager, ConnectionFactory connectionFactory) {
        super(transactionManager, connectionFactory);
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    @Override
    public Connection createConnection() throws SQLException {
        Connection connection = super.createConnection();
        if (resourceName != null) {
            getTransactionRegistry().registerConnection(connection,
                    new WrapperNamedXAResource(getTransactionRegistry().getXAResource(connection), resourceName));
        }
        return connection;
    }
}
