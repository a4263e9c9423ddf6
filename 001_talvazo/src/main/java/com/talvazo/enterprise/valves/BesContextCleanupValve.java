package com.talvazo.enterprise.valves;

import com.talvazo.enterprise.transaction.TransactionGlobals;

import jakarta.servlet.ServletException;
import jakarta.transaction.TransactionManager;

import java.io.IOException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Added to each web module while the transaction service is enabled. A transaction that a request
 * leaves on its thread is rolled back once the request is done, so the pooled thread does not carry
 * it into the next request.
 */
public class BesContextCleanupValve extends ValveBase {

    private static final Log log = LogFactory.getLog(BesContextCleanupValve.class);

    public BesContextCleanupValve() {
        super(true);
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        try {
            getNext().invoke(request, response);
        } finally {
            TransactionManager transactionManager = (TransactionManager) TransactionGlobals
                    .getGlobalItem(TransactionGlobals.TRANSACTION_MANAGER);
            try {
                if (transactionManager != null && transactionManager.getTransaction() != null) {
                    log.warn("Rolling back the transaction left open by " + request.getRequestURI());
                    transactionManager.rollback();
                }
            } catch (Exception e) {
                log.warn("Failure to roll back the transaction left open by " + request.getRequestURI(), e);
            }
        }
    }
}
