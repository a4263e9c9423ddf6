// Stands in for the forked transaction manager: Geronimo's TransactionManagerImpl plus the
// transaction service's recovery switch, which data sources read to register for recovery.
package com.talvazo.enterprise.transaction.manager;

import javax.transaction.xa.XAException;

import org.apache.geronimo.transaction.manager.TransactionLog;
import org.apache.geronimo.transaction.manager.XidFactory;

public class TransactionManagerImpl extends org.apache.geronimo.transaction.manager.TransactionManagerImpl {
    private final boolean txRecoveryEnabled;

    public TransactionManagerImpl(int defaultTransactionTimeoutSeconds, XidFactory xidFactory,
            TransactionLog transactionLog, boolean txRecoveryEnabled) throws XAException {
        super(defaultTransactionTimeoutSeconds, xidFactory, transactionLog);
        this.txRecoveryEnabled = txRecoveryEnabled;
    }

    public boolean isTxRecoveryEnabled() {
        return txRecoveryEnabled;
    }
}
