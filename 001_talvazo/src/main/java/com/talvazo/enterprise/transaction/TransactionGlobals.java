package com.talvazo.enterprise.transaction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transaction objects of this JVM, keyed by the name of the interface they are published
 * under (for example "jakarta.transaction.TransactionManager").
 */
public class TransactionGlobals {
    public static final String TRANSACTION_MANAGER = "jakarta.transaction.TransactionManager";
    public static final String USER_TRANSACTION = "jakarta.transaction.UserTransaction";
    public static final String TRANSACTION_SYNCHRONIZATION_REGISTRY =
            "jakarta.transaction.TransactionSynchronizationRegistry";

    private static final Map<String, Object> globalItems = new ConcurrentHashMap<String, Object>();

    public static void addGlobalItem(String key, Object item) {
        globalItems.put(key, item);
    }

    public static Object getGlobalItem(String key) {
        return globalItems.get(key);
    }
}
