/*
 * Stands in for the pool library's fork of PoolableConnectionFactory: upstream Tomcat DBCP's factory making the
 * fork's connections (traced ones when the pool traces, managed ones when it enlists in transactions) and
 * validating a connection at most once within the configured period.
 */
package com.talvazo.enterprise.gjc.spi;

import com.talvazo.enterprise.gjc.pool.impl.GenericObjectPool;
import com.talvazo.enterprise.gjc.spi.managed.PoolableManagedConnection;
import com.talvazo.enterprise.gjc.spi.trace.TracedPoolableConnection;
import com.talvazo.enterprise.gjc.spi.trace.TracedPoolableManagedConnection;

import java.sql.Connection;
import java.sql.SQLException;

import javax.management.ObjectName;

import org.apache.tomcat.dbcp.dbcp2.ConnectionFactory;
import org.apache.tomcat.dbcp.dbcp2.managed.TransactionRegistry;
import org.apache.tomcat.dbcp.pool2.PooledObject;
import org.apache.tomcat.dbcp.pool2.impl.DefaultPooledObject;

/**
 * Unlike the upstream parse done by super, which keeps an entry without '=' with an empty value
 * and does not trim, this local copy drops such entries and those starting with '=' and trims
 * names and values, so "a = 1;b" yields only a=1 here.
 */
public class PoolableConnectionFactory extends org.apache.tomcat.dbcp.dbcp2.PoolableConnectionFactory {

    private final String name;
    private final TransactionRegistry transactionRegistry;
    private final boolean usingTrace;
    private final long validatePeriodMillis;

    public PoolableConnectionFactory(ConnectionFactory connFactory, ObjectName dataSourceJmxName, String name,
            TransactionRegistry transactionRegistry, boolean usingTrace, long validatePeriodMillis) {
        super(connFactory, dataSourceJmxName);
        this.name = name;
        this.transactionRegistry = transactionRegistry;
        this.usingTrace = usingTrace;
        this.validatePeriodMillis = validatePeriodMillis;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PooledObject<org.apache.tomcat.dbcp.dbcp2.PoolableConnection> makeObject() throws SQLException {
        // upstream opens, initializes and (for statement pooling) wraps the connection; it is re-wrapped here
        Connection conn = super.makeObject().getObject().getDelegate();
        GenericObjectPool<PoolableConnection> pool = (GenericObjectPool) getPool();
        PoolableConnection pc;
        if (transactionRegistry == null) {
            pc = usingTrace
                    ? new TracedPoolableConnection(name, conn, pool, null, getDisconnectionSqlCodes(), isFastFailValidation(), null)
                    : new PoolableConnection(name, conn, pool, null, getDisconnectionSqlCodes(), isFastFailValidation(), null);
        } else {
            pc = usingTrace
                    ? new TracedPoolableManagedConnection(name, transactionRegistry, conn, pool, null,
                            getDisconnectionSqlCodes(), isFastFailValidation(), null)
                    : new PoolableManagedConnection(name, transactionRegistry, conn, pool, null,
                            getDisconnectionSqlCodes(), isFastFailValidation(), null);
        }
        pc.setCacheState(getCacheState());
        return new DefaultPooledObject<>(pc);
    }

    @Override
    public boolean validateObject(PooledObject<org.apache.tomcat.dbcp.dbcp2.PoolableConnection> p) {
        PoolableConnection pc = (PoolableConnection) p.getObject();
        long now = System.currentTimeMillis();
        // Unlike upstream, which validates on every call, a connection validated within the last
        // validatePeriodMillis passes without a check; a period of 0 or less validates every time.
        // Only a passing check updates lastValidated, so a failed one is checked again next call.
        if (validatePeriodMillis > 0 && now - pc.lastValidated < validatePeriodMillis) {
            return true;
        }
        boolean valid = super.validateObject(p);
        if (valid) {
            pc.lastValidated = now;
        }
        return valid;
    }
}
