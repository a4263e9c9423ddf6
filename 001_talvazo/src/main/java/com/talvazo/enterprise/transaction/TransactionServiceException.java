package com.talvazo.enterprise.transaction;

/**
 * Thrown when the transaction manager or its log cannot be set up.
 */
public class TransactionServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransactionServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
