// Stands in for the forked naming package's CombineGlobalContext: a naming context that answers from the context it
// wraps and, for a name that context does not have, from the root (global) context; everything else goes to the
// wrapped context.
package com.talvazo.enterprise.naming;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class CombineGlobalContext extends ContextWrapper {

    private static final String JAVA_PREFIX = "java:";

    private static final String ENV_PREFIX = "comp/env/";

    private final Context context;

    private Context rootContext;

    public CombineGlobalContext(Context context) {
        super(context);
        this.context = context;
    }

    public void setRootContext(Context rootContext) {
        this.rootContext = rootContext;
    }

    /**
     * The name in the root context: without the "java:" scheme and the "comp/env/" of a
     * component's environment, so "java:comp/env/jdbc/ds" is "jdbc/ds" there.
     */
    private String rootName(String name) {
        if (name.startsWith(JAVA_PREFIX)) {
            name = name.substring(JAVA_PREFIX.length());
        }
        if (name.startsWith(ENV_PREFIX)) {
            name = name.substring(ENV_PREFIX.length());
        }
        return name;
    }

    private Object lookup(String name, boolean link) throws NamingException {
        try {
            return link ? context.lookupLink(name) : context.lookup(name);
        } catch (NameNotFoundException e) {
            if (rootContext == null || rootContext == context || rootName(name).isEmpty()) {
                throw e;
            }
            return link ? rootContext.lookupLink(rootName(name)) : rootContext.lookup(rootName(name));
        }
    }

    @Override
    public Object lookup(Name name) throws NamingException {
        return lookup(name.toString(), false);
    }

    @Override
    public Object lookup(String name) throws NamingException {
        return lookup(name, false);
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        return lookup(name.toString(), true);
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        return lookup(name, true);
    }
}
