/*
 * Builds a local JNDI initial context that sends each name to one of several contexts according to
 * its URL scheme. getLocalContext asks the inherited factory for a default initial context and,
 * through getObjectInstance, for the java: URL context. It then wraps both in LocalInitialContext
 * together with one shared property table. LocalInitialContext picks a target on each call: java:
 * names go to the cached java: context, other schemes to whatever NamingManager finds, and the
 * rest to the default context. When the inherited factory yields no java: context, EmptyContext
 * stands in and rejects naming operations.
 */
package com.talvazo.jndi;

import com.talvazo.enterprise.naming.java.javaURLContextFactory;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

/**
 * This class handles "java:" and other local URL names.
 */

public class LocalCtxFactory extends javaURLContextFactory implements
        InitialContextFactory {

    /**
     * Compared exactly and case-sensitively with getURLScheme's result, so "JAVA:x" is handed to
     * NamingManager rather than to the cached java: context.
     */
    private final static String JAVA_URL_CONTEXT = "java";


    /*
     * Create a new local initial context implementation, that handles both the "java:" and other competing 
     * "URLName" context information.
     */

    public static Context getLocalContext() throws NamingException {

        // create a temporary local ctx factory class instance to call the local ctx creation method.

        LocalCtxFactory ctxFactory = new LocalCtxFactory();
        // One table serves as the environment for both contexts below and becomes the wrapper's
        // myProps, so later addToEnvironment and removeFromEnvironment calls change the same table
        // these contexts were given.
        Hashtable<Object, Object> properties = new Hashtable<Object, Object>();

        // getInitialContext is inherited from the parent factory; its result becomes the default
        // context for names that no URL context takes.
        Context ctx = ctxFactory.getInitialContext(properties);

        // get the "java:" URL context
        Context javaUrlCtx = (Context) ctxFactory.getObjectInstance(null, null,
                null, properties);

        // create the local initial context 
        return new LocalCtxFactory.LocalInitialContext(ctx, javaUrlCtx, properties);

    }

    /*
    * Create a new javaURL context implementation, that handles both the "java:" an other competing  
    * "URLName" context information.
    */
    public static Context getJavaURLContext() throws NamingException {

        // create a temporary local ctx factory class instance to call the local ctx creation method.
        LocalCtxFactory ctxFactory = new LocalCtxFactory();

        // Unlike in getLocalContext, this table is shared with no default context or wrapper; it
        // is only passed to getObjectInstance.
        Hashtable<Object, Object> properties = new Hashtable<Object, Object>();

        // get the "java:" URL context
        Context javaUrlCtx = (Context) ctxFactory.getObjectInstance(null, null,
                null, properties);

        // Not null, because the getObjectInstance override below substitutes an EmptyContext when
        // the parent yields nothing.
        return javaUrlCtx;

    }

    /**
     * Passes through whatever the parent factory returns and replaces only a null result.
     */
    public Object getObjectInstance(Object refObj, Name name, Context nameCtx,
                                    Hashtable<?, ?> environment) throws NamingException {

        Object context = super.getObjectInstance(refObj, name, nameCtx, environment);
        if (context != null) {
            return context;
        }

        // The fallback keeps the caller's environment table by reference, so
        // EmptyContext.getEnvironment returns that same table.
        return new EmptyContext(environment);

    }


    /*
     * Initial context that dispatches "java:" names to the java URL context,
     * other URL schemes to their URL context, and the rest to the default context.
     */

    public static class LocalInitialContext implements Context {
        /**
         * Used as the environment when NamingManager builds non-java: URL contexts; set to null by
         * close.
         */
        protected Hashtable<Object, Object> myProps = null;
        protected Context defaultCtx = null;
        private Context javaURLContext = null;

        /**
         * Either context may be null; the getters below then create it on first use.
         */
        public LocalInitialContext(Context defaultInitCtx, Context javaURLContext, Hashtable<Object, Object> myProps) {
            this.myProps = myProps;
            this.defaultCtx = defaultInitCtx;

            this.javaURLContext = javaURLContext;
        }

        /**
         * Rebuilding goes through getLocalContext, so a replacement default is itself a
         * LocalInitialContext with freshly made contexts and its own new property table, not this
         * instance's myProps.
         */
        protected Context getDefaultCtx() throws NamingException {
            if (this.defaultCtx == null) {
                this.defaultCtx = getLocalContext();
            }
            return this.defaultCtx;

        }

        /**
         * Created on first use with a property table of its own, then cached until close.
         */
        protected Context getJavaURLCtx() throws NamingException {

            if (javaURLContext == null) {
                javaURLContext = getJavaURLContext();
            }

            return javaURLContext;
        }

        protected Context getURLOrDefaultCtx(String name)
                throws NamingException {
            String scheme = getURLScheme(name);
            if (scheme != null) {
                if (JAVA_URL_CONTEXT.equals(scheme)) {
                    return getJavaURLCtx();
                } else {
                    Context ctx = NamingManager.getURLContext(scheme, myProps);
                    if (ctx != null) {
                        return ctx;
                    }

                }
            }
            return getDefaultCtx();
        }

        /**
         * Same routing for a Name, but only its first component is inspected, so an empty Name
         * goes to the default context.
         */
        protected Context getURLOrDefaultCtx(Name name) throws NamingException {
            if (name.size() > 0) {
                String first = name.get(0);
                String scheme = getURLScheme(first);
                if (scheme != null) {
                    if (JAVA_URL_CONTEXT.equals(scheme)) {
                        return getJavaURLCtx();
                    } else {
                        Context ctx = NamingManager.getURLContext(scheme, myProps);
                        if (ctx != null) {
                            return ctx;
                        }
                    }
                }
            }
            return getDefaultCtx();
        }

        /**
         * Returns the text before the first colon only when that colon is past index 0 and comes
         * before any slash. Examples: "java:comp/env" has colon 4 and slash 9, giving "java";
         * "a/b:c" has its colon at 3 after the slash at 1, giving null; ":x" has its colon at 0,
         * giving null.
         */
        private static String getURLScheme(String str) {

            int colon_posn = str.indexOf(':');
            int slash_posn = str.indexOf('/');

            if (colon_posn > 0 && (slash_posn == -1 || colon_posn < slash_posn))
                return str.substring(0, colon_posn);
            return null;
        }

        // Methods delegated to the URL context or the default context

        public Object lookup(Name name) throws NamingException {
            // Each delegating method routes on its name and passes that same name, scheme
            // included, to the chosen context.
            return getURLOrDefaultCtx(name).lookup(name);
        }

        public Object lookup(String name) throws NamingException {
            return getURLOrDefaultCtx(name).lookup(name);
        }

        public void bind(Name name, Object obj) throws NamingException {
            getURLOrDefaultCtx(name).bind(name, obj);
        }

        public void bind(String name, Object obj) throws NamingException {
            getURLOrDefaultCtx(name).bind(name, obj);
        }

        public void rebind(Name name, Object obj) throws NamingException {
            getURLOrDefaultCtx(name).rebind(name, obj);
        }

        public void rebind(String name, Object obj) throws NamingException {
            getURLOrDefaultCtx(name).rebind(name, obj);
        }

        public void unbind(Name name) throws NamingException {
            getURLOrDefaultCtx(name).unbind(name);
        }

        public void unbind(String name) throws NamingException {
            getURLOrDefaultCtx(name).unbind(name);
        }

        public void rename(Name oldName, Name newName) throws NamingException {
            // The target is chosen from oldName alone, so newName is handed unchanged to the
            // context that owns oldName.
            getURLOrDefaultCtx(oldName).rename(oldName, newName);
        }

        public void rename(String oldName, String newName)
                throws NamingException {
            getURLOrDefaultCtx(oldName).rename(oldName, newName);
        }


        public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
            return getURLOrDefaultCtx(name).list(name);
        }

        public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
            return getURLOrDefaultCtx(name).list(name);
        }

        public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
            return getURLOrDefaultCtx(name).listBindings(name);
        }

        public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
            return getURLOrDefaultCtx(name).listBindings(name);
        }

        public void destroySubcontext(Name name) throws NamingException {
            getURLOrDefaultCtx(name).destroySubcontext(name);
        }

        public void destroySubcontext(String name) throws NamingException {
            getURLOrDefaultCtx(name).destroySubcontext(name);
        }

        public Context createSubcontext(Name name) throws NamingException {
            return getURLOrDefaultCtx(name).createSubcontext(name);
        }

        public Context createSubcontext(String name) throws NamingException {
            return getURLOrDefaultCtx(name).createSubcontext(name);
        }

        public Object lookupLink(Name name) throws NamingException {
            return getURLOrDefaultCtx(name).lookupLink(name);
        }

        public Object lookupLink(String name) throws NamingException {
            return getURLOrDefaultCtx(name).lookupLink(name);
        }

        public NameParser getNameParser(Name name) throws NamingException {
            return getURLOrDefaultCtx(name).getNameParser(name);
        }

        public NameParser getNameParser(String name) throws NamingException {
            return getURLOrDefaultCtx(name).getNameParser(name);
        }

        public String composeName(String name, String prefix) throws NamingException {
            // One cannot compose URLs! (Therefore, default env doesn't matter.)
            return name;
        }

        /**
         * Returns a clone so the caller can change the result without altering the argument;
         * prefix is ignored, as in the String form.
         */
        public Name composeName(Name name, Name prefix) throws NamingException {
            // One cannot compose URLs! (Therefore, default env doesn't matter.)
            return (Name) name.clone();
        }

        // Methods that must use default initial context
        public Object addToEnvironment(String propName, Object propVal) throws NamingException {
            // Recorded in myProps first, so URL contexts obtained later through NamingManager see
            // the property. It is then forwarded to the default context, which is created here if
            // absent; the returned old value comes from the default context only.
            myProps.put(propName, propVal);
            return (getDefaultCtx().addToEnvironment(propName, propVal));
        }

        public Object removeFromEnvironment(String propName) throws NamingException {
            // Kept in step with addToEnvironment: dropped from myProps, then from the default
            // context.
            myProps.remove(propName);
            return getDefaultCtx().removeFromEnvironment(propName);
        }

        /**
         * Reads the default context's environment rather than myProps; the two are different
         * tables once getDefaultCtx has rebuilt the default.
         */
        public Hashtable<?, ?> getEnvironment() throws NamingException {
            return getDefaultCtx().getEnvironment();
        }

        // Closing clears the environment and closes the cached contexts.

        public void close() throws NamingException {
            // Closes only the contexts already created and nulls each reference, so a second close
            // closes nothing again, and later calls that reach getDefaultCtx or getJavaURLCtx
            // build fresh contexts.
            myProps = null;
            if (defaultCtx != null) {
                defaultCtx.close();
                defaultCtx = null;
            }

            if (this.javaURLContext != null) {
                this.javaURLContext.close();
                this.javaURLContext = null;
            }
        }

        /**
         * Answered by the default context even when lookups would be routed elsewhere.
         */
        public String getNameInNamespace() throws NamingException {
            return getDefaultCtx().getNameInNamespace();
        }

    }

    /*
     * This is an empty context impl. It will be returned when getObjectInstance
     * of the parent factory yields no context.
     */

    public static class EmptyContext implements Context {
        /**
         * Held by reference; the one-argument constructor stores the table it is given as is.
         */
        protected Hashtable<?, ?> env = null;

        /**
         * With no environment supplied, getEnvironment returns a new empty table.
         */
        public EmptyContext() {
            env = new Hashtable<Object, Object>();
        }

        public EmptyContext(Hashtable<?, ?> env) {
            this.env = env;
        }

        /**
         * All naming, parsing, composition and environment-changing operations throw
         * OperationNotSupportedException, so a missing java: context surfaces at first use rather
         * than as a null result.
         */
        public Object lookup(Name name) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public Object lookup(String name) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public void bind(Name name, Object obj) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public void bind(String name, Object obj) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public void rebind(Name name, Object obj) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public void rebind(String name, Object obj) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public void unbind(Name name) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public void unbind(String name) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public void rename(Name oldName, Name newName) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public void rename(String oldName, String newName)
                throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }


        public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public void destroySubcontext(Name name) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public void destroySubcontext(String name) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public Context createSubcontext(Name name) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public Context createSubcontext(String name) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public Object lookupLink(Name name) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public Object lookupLink(String name) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public NameParser getNameParser(Name name) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public NameParser getNameParser(String name) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public Name composeName(Name name, Name prefix) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }


        public String composeName(String name, String prefix) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public Object addToEnvironment(String propName, Object propVal) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        public Object removeFromEnvironment(String propName) throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

        /**
         * Returns whatever table was passed in, which is null if a null environment was given.
         */
        public Hashtable<?, ?> getEnvironment() throws NamingException {
            return env;
        }

        /**
         * Nothing to release, so closing has no effect and may be repeated.
         */
        public void close() throws NamingException {
        }


        public String getNameInNamespace() throws NamingException {
            throw new OperationNotSupportedException("Not supported!");
        }

    }


}
