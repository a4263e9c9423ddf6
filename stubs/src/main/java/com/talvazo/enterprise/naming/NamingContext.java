// Stands in for the forked naming package's NamingContext: org.apache.naming.NamingContext plus the hooks that
// build the context's subcontexts, so a subclass's subcontexts are of its own kind.
package com.talvazo.enterprise.naming;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

import org.apache.naming.NamingEntry;

public class NamingContext extends org.apache.naming.NamingContext {

    public NamingContext(Hashtable<String,Object> env, String name) {
        super(env, name);
    }

    public NamingContext(Hashtable<String,Object> env, String name, HashMap<String,NamingEntry> bindings) {
        super(env, name, bindings);
    }

    protected NamingContext createNamingContext(Hashtable<String,Object> env, String name) {
        return new NamingContext(env, name);
    }

    protected NamingContext createNamingContext(Hashtable<String,Object> env, String name,
            HashMap<String,NamingEntry> bindings) {
        return new NamingContext(env, name, bindings);
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        if (!checkWritable()) {
            return null;
        }
        NamingContext newContext = createNamingContext(env, this.name);
        bind(name, newContext);
        newContext.setExceptionOnFailedWrite(getExceptionOnFailedWrite());
        return newContext;
    }
}
