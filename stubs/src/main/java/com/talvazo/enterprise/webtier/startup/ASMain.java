// Stands in for the forked web tier's ASMain, the renamed upstream Bootstrap (final upstream, so it is not
// extended): starts the standalone server module, whose home and base directories default to the install root and
// the instance root.
package com.talvazo.enterprise.webtier.startup;

import org.apache.tomcat.util.ExceptionUtils;

public final class ASMain {

    private static final String MODULE_CLASS = "com.talvazo.enterprise.server.builder.BesWebModule";

    public static void main(String[] args) {
        setIfAbsent("catalina.home", System.getProperty("com.talvazo.installRoot"));
        setIfAbsent("catalina.base", System.getProperty("com.talvazo.instanceRoot"));
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Catalina module = (Catalina) loader.loadClass(MODULE_CLASS).getConstructor().newInstance();
            module.setParentClassLoader(loader);
            module.setAwait(true);
            module.load(args);
            module.start();
            if (module.getServer() == null) {
                System.exit(1);
            }
        } catch (Throwable t) {
            ExceptionUtils.handleThrowable(t);
            t.printStackTrace();
            System.exit(1);
        }
    }

    private static void setIfAbsent(String name, String value) {
        if (System.getProperty(name) == null && value != null) {
            System.setProperty(name, value);
        }
    }
}
