package com.talvazo.enterprise.transaction;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Resolves the transaction entries of the naming service: a reference to one of the transaction
 * interfaces is answered with the object published under that name in TransactionGlobals.
 */
public class TransactionObjectFactory implements ObjectFactory {

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
                                    Hashtable<?, ?> environment) {
        if (obj instanceof Reference) {
            return TransactionGlobals.getGlobalItem(((Reference) obj).getClassName());
        }
        return null;
    }
}
