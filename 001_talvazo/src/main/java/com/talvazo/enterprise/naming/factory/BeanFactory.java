/*
 * An object factory that creates nothing: every getObjectInstance call throws
 * UnsupportedOperationException, whatever arguments it gets.
 */
package com.talvazo.enterprise.naming.factory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

public class BeanFactory implements ObjectFactory {

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
        throw new UnsupportedOperationException();
    }
}
