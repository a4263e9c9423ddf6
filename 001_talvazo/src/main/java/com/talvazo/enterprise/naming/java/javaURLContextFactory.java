/*
 * Supplies naming contexts both as an object factory for java: names and as an initial context
 * factory. When ContextBindings reports a context bound to the current thread or class loader,
 * each call builds a new SelectorContext. Otherwise getInitialContext returns one BESNamingContext
 * that is created lazily and then shared, and getObjectInstance returns null. Each context
 * returned is wrapped in a CombineGlobalContext whose root is the system root context.
 */
package com.talvazo.enterprise.naming.java;

import com.talvazo.enterprise.naming.BESNamingContext;
import com.talvazo.enterprise.naming.CombineGlobalContext;
import com.talvazo.enterprise.naming.ContextBindings;
import org.apache.naming.SelectorContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;

public class javaURLContextFactory implements ObjectFactory, InitialContextFactory {

    public static final String MAIN = "initialContext";

    /**
     * Volatile so that the double-checked creation below publishes a fully built context. The
     * context keeps the environment of the first caller, and later environments are ignored.
     */
    protected static volatile Context initialContext = null;

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
            Hashtable<?, ?> environment) throws NamingException {

        if (ContextBindings.isThreadBound() || ContextBindings.isClassLoaderBound()) {
            Context context = new SelectorContext((Hashtable<String,Object>) environment);

            return combineWithGlobal(context);
        }

        // A null result tells the caller that this factory produced no object when nothing is
        // bound.
        return null;
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        Context context = doGetInitialContext(environment);
        return combineWithGlobal(context);
    }

    /**
     * Returns a selector context when a context is bound, otherwise the shared initial context.
     * 
     * @param environment  the initial context environment
     * @return             a SelectorContext or the shared BESNamingContext
     * @throws NamingException if a naming exception is encountered
     */
    public Context doGetInitialContext(Hashtable<?, ?> environment) throws NamingException {
        if (ContextBindings.isThreadBound() || ContextBindings.isClassLoaderBound()) {
            return new SelectorContext((Hashtable<String,Object>) environment, true);
        }

        if (initialContext == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating a context.
            synchronized (javaURLContextFactory.class) {
                if (initialContext == null) {
                    initialContext =
                        new BESNamingContext((Hashtable<String,Object>) environment, MAIN);
                }
            }
        }
        return initialContext;
    }

    /**
     * Combines the given context with the system root context.
     */
    private Context combineWithGlobal(Context context) {
        CombineGlobalContext combineContext = new CombineGlobalContext(context);
        combineContext.setRootContext(ContextBindings.getSystemRootContext());

        return combineContext;
    }
}
