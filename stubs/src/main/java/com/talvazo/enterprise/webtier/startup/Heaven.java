// Stands in for the forked web tier's Heaven, the renamed upstream Catalina: the standalone server's start and
// stop, with the two members the fork adds.
package com.talvazo.enterprise.webtier.startup;

import java.io.File;

import org.apache.catalina.startup.Catalina;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class Heaven extends Catalina {

    private static final Log log = LogFactory.getLog(Heaven.class);

    /**
     * Checks that the temporary directory the web modules write to is there.
     */
    protected void initDirs() {
        String temp = System.getProperty("java.io.tmpdir");
        if (temp == null || !new File(temp).isDirectory()) {
            log.error("No temporary directory [" + temp + "]");
        }
    }

    /**
     * The class loader that loads the cache-server session managers: the server's own.
     */
    public ClassLoader getBcsClassLoader() {
        return getParentClassLoader();
    }
}
