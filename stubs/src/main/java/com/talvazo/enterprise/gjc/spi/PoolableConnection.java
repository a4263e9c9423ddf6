/*
 * Stands in for the pool library's fork of PoolableConnection: upstream Tomcat DBCP's PoolableConnection with
 * the pool's name, its named pool, the really-closed flag and the moment of the last validation.
 */
package com.talvazo.enterprise.gjc.spi;

import com.talvazo.enterprise.gjc.pool.impl.GenericObjectPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Executor;

import javax.management.ObjectName;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.dbcp.pool2.ObjectPool;

public class PoolableConnection extends org.apache.tomcat.dbcp.dbcp2.PoolableConnection {

    protected final Log log = LogFactory.getLog(getClass());
    protected final String name;
    protected final GenericObjectPool<PoolableConnection> pool;
    protected volatile boolean reallyClosed;
    volatile long lastValidated;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public PoolableConnection(String name, Connection conn, GenericObjectPool<PoolableConnection> pool,
            ObjectName jmxName, Collection<String> disconnectSqlCodes, boolean fastFailValidation,
            QueryReport queryReport) {
        super(conn, (ObjectPool) pool, jmxName, disconnectSqlCodes, fastFailValidation);
        this.name = name;
        this.pool = pool;
    }

    @Override
    public void reallyClose() throws SQLException {
        reallyClose(null, false);
    }

    public void reallyClose(Executor netTimeoutExecutor, boolean isNetworkTimeoutSupported) throws SQLException {
        reallyClosed = true;
        super.reallyClose();
    }
}
