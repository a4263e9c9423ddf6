/*
 * Makes the system class loader the thread's context loader, loads the server configuration and
 * publishes it under the global key "rootConfig". It then passes control to ASMain.main only when
 * the loaded template is non-null, and otherwise only logs an error.
 */
package com.talvazo.enterprise.server.builder;

import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.provider.ConfigProviderGlobals;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import com.talvazo.enterprise.webtier.startup.ASMain;

public class BESAssembler {
    
    public static void main(String[] args) throws Exception {
        Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
        Log log = LogFactory.getLog(BESAssembler.class);
        DomTemplate rootConfig = ConfigHelper.getServerConfig();
        // The key is set before the null check, so a null result is stored too; BesWebModule.load
        // reads this key.
        ConfigProviderGlobals.addGlobalItem("rootConfig", rootConfig);
        if (rootConfig == null) {
            log.error("Failed to load configuration!");
        } else {
            log.info("Successfully loaded configuration");
            ASMain.main(args);
        }
    }
}
