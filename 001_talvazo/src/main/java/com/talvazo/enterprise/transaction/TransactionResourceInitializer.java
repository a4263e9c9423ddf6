/*
 * Publishes one transaction manager for the whole JVM. The caller sets the settings bean, then
 * calls initTransactionResource. The method builds a manager through
 * DefaultTransactionManagerFactory and stores it in the shared TransactionGlobals map under three
 * names. If a manager is already stored, it keeps that one and builds nothing.
 */
package com.talvazo.enterprise.transaction;

import com.talvazo.enterprise.transaction.manager.TransactionManagerImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the transaction manager from the transaction service settings and publishes it in
 * TransactionGlobals as the TransactionManager, the UserTransaction and the
 * TransactionSynchronizationRegistry. One manager serves the whole JVM: once published, later
 * initializations keep it.
 */
public class TransactionResourceInitializer {
    private static final Logger _logger = Logger.getLogger(TransactionResourceInitializer.class.getName());

    /**
     * Must be set before initTransactionResource; the factory reads it right away, so a null bean
     * fails with a NullPointerException.
     */
    private TransactionServiceBean transactionServiceBean;

    public void setTransactionServiceBean(TransactionServiceBean transactionServiceBean) {
        this.transactionServiceBean = transactionServiceBean;
    }

    public void initTransactionResource() throws TransactionServiceException {
        // Locking on TransactionGlobals.class stops two callers from both seeing an empty map and
        // each opening a transaction log.
        synchronized (TransactionGlobals.class) {
            if (TransactionGlobals.getGlobalItem(TransactionGlobals.TRANSACTION_MANAGER) != null) {
                _logger.log(Level.INFO, "TransactionManager is already initialized.");
                return;
            }
            // If this throws, nothing has been stored yet, so a later call tries again from
            // scratch.
            TransactionManagerImpl transactionManager =
                    DefaultTransactionManagerFactory.createTransactionManager(transactionServiceBean);
            TransactionGlobals.addGlobalItem(TransactionGlobals.USER_TRANSACTION, transactionManager);
            TransactionGlobals.addGlobalItem(TransactionGlobals.TRANSACTION_SYNCHRONIZATION_REGISTRY,
                    transactionManager);
            // Stored last, because it is the key tested above and the key the cleanup valve reads.
            // Any reader that finds it therefore also finds the other two entries.
            TransactionGlobals.addGlobalItem(TransactionGlobals.TRANSACTION_MANAGER, transactionManager);
            _logger.log(Level.INFO, "TransactionManager initialized, transaction log in "
                    + transactionServiceBean.getLogFileDir() + ".");
        }
    }
}
