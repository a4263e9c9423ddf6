// Stands in for the forked naming package's ContextBindings: org.apache.naming.ContextBindings plus the system root
// context, the server's global naming context that java: lookups fall back to.
package com.talvazo.enterprise.naming;

import javax.naming.Context;

public class ContextBindings extends org.apache.naming.ContextBindings {

    private static volatile Context systemRootContext;

    public static Context getSystemRootContext() {
        return systemRootContext;
    }

    public static void setSystemRootContext(Context context) {
        systemRootContext = context;
    }
}
