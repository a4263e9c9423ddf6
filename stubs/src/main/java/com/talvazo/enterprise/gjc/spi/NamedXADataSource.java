/*
 * Stands in for the pool library's fork-only NamedXADataSource: an XADataSource whose XA resources carry the
 * pool's name, so the transaction manager logs and recovers them under that name.
 */
package com.talvazo.enterprise.gjc.spi;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAResource;

import org.apache.geronimo.transaction.manager.WrapperNamedXAResource;

public class NamedXADataSource implements XADataSource {

    private final String name;
    private final XADataSource dataSource;

    public NamedXADataSource(String name, XADataSource dataSource) {
        this.name = name;
        this.dataSource = dataSource;
    }

    @Override
    public XAConnection getXAConnection() throws SQLException {
        return new NamedXAConnection(dataSource.getXAConnection());
    }

    @Override
    public XAConnection getXAConnection(String user, String password) throws SQLException {
        return new NamedXAConnection(dataSource.getXAConnection(user, password));
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return dataSource.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        dataSource.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        dataSource.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return dataSource.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return dataSource.getParentLogger();
    }

    private class NamedXAConnection implements XAConnection {
        private final XAConnection connection;

        NamedXAConnection(XAConnection connection) {
            this.connection = connection;
        }

        @Override
        public XAResource getXAResource() throws SQLException {
            return new WrapperNamedXAResource(connection.getXAResource(), name);
        }

        @Override
        public Connection getConnection() throws SQLException {
            return connection.getConnection();
        }

        @Override
        public void close() throws SQLException {
            connection.close();
        }

        @Override
        public void addConnectionEventListener(ConnectionEventListener listener) {
            connection.addConnectionEventListener(listener);
        }

        @Override
        public void removeConnectionEventListener(ConnectionEventListener listener) {
            connection.removeConnectionEventListener(listener);
        }

        @Override
        public void addStatementEventListener(StatementEventListener listener) {
            connection.addStatementEventListener(listener);
        }

        @Override
        public void removeStatementEventListener(StatementEventListener listener) {
            connection.removeStatementEventListener(listener);
        }
    }
}
