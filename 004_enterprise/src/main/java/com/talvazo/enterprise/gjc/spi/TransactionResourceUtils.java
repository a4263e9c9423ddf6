/*
 * Looks up a transaction item by key through a static getGlobalItem(String) method on a class that
 * is loaded by name at run time. The class and the method are each resolved once, cached in static
 * fields and reused. Every failure, including one thrown inside the target method, reaches callers
 * as a NamingException.
 */
package com.talvazo.enterprise.gjc.spi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.NamingException;

public class TransactionResourceUtils {
    private static final String TRANSACTION_GLOBALS_CLASS = "com.talvazo.enterprise.transaction.TransactionGlobals";
    private static final String GET_GLOBAL_ITEM_METHOD = "getGlobalItem";

    private static Class transactionGlobals;
    private static Method getGlobalItem;

    /**
     * The method is invoked with a null target, so it must be static. Its result is returned
     * unchanged.
     */
    public static Object getTransactionItem(String key) throws NamingException {
        Object resourceImpl = null;
        try {
            Method method = getGetGlobalItemMethod();
            resourceImpl = method.invoke(null, key);
        } catch (Exception e) {
            Throwable cause = e;
            // Unwraps the reflection wrapper so the chained cause is the exception that the target
            // method itself threw.
            if (e instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException) e;
                cause = ite.getTargetException();
            }
            NamingException ne = new NamingException("Failure to get transaction resource: " + key + "!");
            ne.initCause(cause);
            throw ne;
        }
        return resourceImpl;
    }

    private static Class getTransactionGlobalsClass() throws ClassNotFoundException {
        if (transactionGlobals != null) {
            return transactionGlobals;
        }
        synchronized (TransactionResourceUtils.class) {
            // The check is repeated under the lock so that a thread that waited here does not load
            // the class a second time.
            if (transactionGlobals != null) {
                return transactionGlobals;
            }
            ClassLoader loader = TransactionResourceUtils.class.getClassLoader();
            transactionGlobals = loader.loadClass(TRANSACTION_GLOBALS_CLASS);
            return transactionGlobals;
        }
    }

    private static Method getGetGlobalItemMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (getGlobalItem != null) {
            return getGlobalItem;
        }
        synchronized (TransactionResourceUtils.class) {
            if (getGlobalItem != null) {
                return getGlobalItem;
            }
            Class clazz = getTransactionGlobalsClass();
            // Finds only a method declared on that class itself that takes exactly one String
            // parameter.
            getGlobalItem = clazz.getDeclaredMethod(GET_GLOBAL_ITEM_METHOD, String.class);
            return getGlobalItem;
        }
    }

}
