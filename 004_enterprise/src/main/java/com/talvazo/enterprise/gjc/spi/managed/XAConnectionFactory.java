package com.talvazo.enterprise.gjc.spi.managed;

import com.talvazo.enterprise.gjc.spi.ConnectionFactory;
import com.talvazo.enterprise.gjc.spi.ConnectionResult;

import java.sql.SQLException;

/**
 * Connection factory whose connections are enlisted through a transaction registry.
 * 
 */
public interface XAConnectionFactory extends ConnectionFactory {

    /**
     * @return ConnectionResult
     * @throws SQLException SQLException
     * @see com.talvazo.enterprise.gjc.spi.ConnectionFactory#getConnectionResult()
     */
    @Override
    ConnectionResult getConnectionResult() throws SQLException;

    /**
     * getTransactionRegistry.
     * 
     * @return TransactionRegistry
     */
    TransactionRegistry getTransactionRegistry();

}
