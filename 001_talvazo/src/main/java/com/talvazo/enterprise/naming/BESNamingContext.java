/*
 * A naming context that adds three behaviours to the parent context. When a lookup of a whole
 * top-level name outside app/ and module/ finds nothing, it retries in the system root context.
 * When this context is read-only, Context results from com.talvazo classes come back wrapped
 * read-only. close clears the environment only when the context is writable. A thread-local
 * records the name given to the outermost lookup, so that nested calls can tell a whole name from
 * a remaining part of one.
 */
package com.talvazo.enterprise.naming;

import java.util.HashMap;
import java.util.Hashtable;

import org.apache.naming.NamingEntry;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class BESNamingContext extends NamingContext {
    
    /**
     * Holds the name passed to the outermost lookup on the current thread. It is set only while
     * empty and removed when the call that set it finishes.
     */
    private static ThreadLocal<String> fullNameTracker = new ThreadLocal<String>();
    
    public BESNamingContext(Hashtable<String,Object> env, String name) {
        super(env, name);
    }
    
    public BESNamingContext(Hashtable<String,Object> env, String name,
            HashMap<String,NamingEntry> bindings) {
        super(env, name, bindings);
    }

    @Override
    public Object lookup(Name name) throws NamingException {
        // This goes to the protected override below, which records the full name before resolving;
        // the lookupLink variants pass false so a final link is not followed.
        Object result = lookup(name, true);
        result = wrapLookupIfNeeded(result);
        return result;
    }

    @Override
    public Object lookup(String name) throws NamingException {
        Object result = lookup(new CompositeName(name), true);
        result = wrapLookupIfNeeded(result);
        return result;
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        Object result = lookup(name, false);
        result = wrapLookupIfNeeded(result);
        return result;
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        Object result = lookup(new CompositeName(name), false);
        result = wrapLookupIfNeeded(result);
        return result;
    }

    /**
     * fullName is the outermost name recorded in fullNameTracker; name may be the remaining part
     * of it when the parent resolves through child contexts.
     */
    private Object lookup(Name name, boolean resolveLinks, String fullName) throws NamingException {
        try {
            return super.lookup(name, resolveLinks);
        }catch(NameNotFoundException nmEx) {
            // fall back to the system root context for top-level names outside app/ and module/
            if(!fullName.startsWith("app/") && !fullName.startsWith("module/") && name.toString().equals(fullName)) {
                Context systemRootContext = ContextBindings.getSystemRootContext();
                // The identity check stops a root context from retrying in itself; when no root is
                // set, or this is the root, the original exception is rethrown.
                if(systemRootContext != null && systemRootContext != this) {
                    return systemRootContext.lookup(name);
                }
            }
            throw nmEx;
        }
    }
    
    @Override
    protected Object lookup(Name name, boolean resolveLinks) throws NamingException {
        
        try {
            // Only the first lookup on the thread records its name; nested lookups reached through
            // the parent keep the outer value.
            if(fullNameTracker.get() == null) {
                fullNameTracker.set(name.toString());
            }
            
            return lookup(name, resolveLinks, fullNameTracker.get());
            
        }finally {

            // Only the call whose name equals the recorded one clears it, so nested calls with
            // shorter names leave it set and the next top-level lookup on this thread starts
            // empty.
            if(name.toString().equals(fullNameTracker.get())) {
                fullNameTracker.remove();
            }
        }

        
    }
    
    @Override
    public void close() throws NamingException {
        try {
            // A false result and an OperationNotSupportedException from checkWritable both return
            // early and leave env untouched.
            if(this.checkWritable() == false) {
                return;
            }
        } catch (OperationNotSupportedException e) {
            return;
        }
        env.clear();
    }
    
    /**
     * From a read-only context, Context objects whose class name starts with "com.talvazo" are
     * returned wrapped as read-only, so the caller cannot write through them. Null and other
     * objects pass through unchanged.
     */
    private Object wrapLookupIfNeeded(Object object) {
        if (object != null && !isWritable()) {
            if (object.getClass().getName().startsWith("com.talvazo") // bes resource
                    && (object instanceof Context)) {
                Context context = (Context) object;
                ContextWrapper contextWrapper = new ContextWrapper(context);
                contextWrapper.setReadOnly(true);
                return contextWrapper;
            } else {
                return object;
            }
        } else {
            return object;
        }
    }
    

    /**
     * These factory overrides make the contexts created through them instances of this class, with
     * the same lookup behaviour.
     */
    @Override
    protected BESNamingContext createNamingContext(Hashtable<String,Object> env, String name
            ) {
        return new BESNamingContext(env, name);
    }
    
    @Override
    protected  BESNamingContext createNamingContext(Hashtable<String,Object> env, String name,
            HashMap<String,NamingEntry> bindings) {
        return new BESNamingContext(env, name, bindings);
    }
    
}
