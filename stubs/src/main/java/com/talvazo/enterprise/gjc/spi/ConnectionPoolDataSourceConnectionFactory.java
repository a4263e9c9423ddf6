/*
 * Stands in for the pool library's fork-only ConnectionPoolDataSourceConnectionFactory: an upstream Tomcat DBCP
 * ConnectionFactory over a ConnectionPoolDataSource; closing the logical connection closes its physical one.
 */
package com.talvazo.enterprise.gjc.spi;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import org.apache.tomcat.dbcp.dbcp2.ConnectionFactory;

public class ConnectionPoolDataSourceConnectionFactory implements ConnectionFactory {

    private final ConnectionPoolDataSource dataSource;
    private final String userName;
    private final String userPassword;

    public ConnectionPoolDataSourceConnectionFactory(ConnectionPoolDataSource dataSource, String userName, String userPassword) {
        this.dataSource = dataSource;
        this.userName = userName;
        this.userPassword = userPassword;
    }

    @Override
    public Connection createConnection() throws SQLException {
        PooledConnection pooled = userName == null ? dataSource.getPooledConnection()
                : dataSource.getPooledConnection(userName, userPassword);
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            @Override
            public void connectionClosed(ConnectionEvent event) {
                try {
                    pooled.close();
                } catch (SQLException ignored) {
                }
            }

            @Override
            public void connectionErrorOccurred(ConnectionEvent event) {
                connectionClosed(event);
            }
        });
        return pooled.getConnection();
    }
}
