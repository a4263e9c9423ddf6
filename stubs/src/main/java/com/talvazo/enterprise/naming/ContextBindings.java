// Stands in for the forked naming package's ContextBindings: org.apache.naming.ContextBindings plus the system root
// context, the naming context bound to the server's own class loader (the server's global naming context, which
// Tomcat's NamingContextListener binds there when the server starts).
package com.talvazo.enterprise.naming;

import javax.naming.Context;
import javax.naming.NamingException;

public class ContextBindings extends org.apache.naming.ContextBindings {

    /**
     * Null while no server with naming is started.
     */
    public static Context getSystemRootContext() {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(ContextBindings.class.getClassLoader());
        try {
            return isClassLoaderBound() ? getClassLoader() : null;
        } catch (NamingException e) {
            return null;
        } finally {
            thread.setContextClassLoader(old);
        }
    }
}
