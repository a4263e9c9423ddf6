// Stands in for the forked web tier's Catalina, upstream's Catalina with the two members the fork adds: the
// standalone server's start and stop. Its directory check also roots Tomcat's configuration source (the
// global conf/web.xml) at the instance, as Catalina.load() does. Its naming setup selects the product's factories:
// java: names go to naming.java.javaURLContextFactory and the default initial context factory is jndi.LocalCtxFactory.
package com.talvazo.enterprise.webtier.startup;

import java.io.File;

import javax.naming.Context;

import org.apache.catalina.startup.Bootstrap;
import org.apache.catalina.startup.CatalinaBaseConfigurationSource;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.file.ConfigFileLoader;

public class Catalina extends org.apache.catalina.startup.Catalina {

    private static final Log log = LogFactory.getLog(Catalina.class);

    /**
     * Checks that the temporary directory the web modules write to is there, and reads Tomcat's configuration files
     * from the instance (catalina.base) whatever the working directory.
     */
    protected void initDirs() {
        ConfigFileLoader.setSource(
                new CatalinaBaseConfigurationSource(Bootstrap.getCatalinaBaseFile(), getConfigFile()));
        String temp = System.getProperty("java.io.tmpdir");
        if (temp == null || !new File(temp).isDirectory()) {
            log.error("No temporary directory [" + temp + "]");
        }
    }

    @Override
    protected void initNaming() {
        if (!useNaming) {
            super.initNaming();
            return;
        }
        selectNaming();
    }

    /**
     * Sends java: names to the product's naming factories; the embedded server's naming selects them too.
     */
    public static void selectNaming() {
        System.setProperty("catalina.useNaming", "true");
        String prefixes = System.getProperty(Context.URL_PKG_PREFIXES);
        System.setProperty(Context.URL_PKG_PREFIXES,
                "com.talvazo.enterprise.naming" + (prefixes == null ? "" : ":" + prefixes));
        if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.talvazo.jndi.LocalCtxFactory");
        }
    }

    /**
     * The class loader that loads the cache-server session managers: the server's own.
     */
    public ClassLoader getBcsClassLoader() {
        return getParentClassLoader();
    }
}
