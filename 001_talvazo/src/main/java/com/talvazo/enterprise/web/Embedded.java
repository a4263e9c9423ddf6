/*
 * BESCore subclass whose getServer builds the server once from the domain configuration. It
 * creates a ServerContextImpl that uses this class's loader as both common and shared loader, and
 * publishes it through ContextHolder. It then creates an EmbeddedCloudWebContainer and takes that
 * container's server and connector map. Later calls return the cached server, and build failures
 * are logged and rethrown unchecked.
 */
package com.talvazo.enterprise.web;

import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.context.ContextHolder;
import com.talvazo.enterprise.context.ServerContextImpl;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import com.talvazo.enterprise.server.builder.ConfigHelper;
import org.apache.catalina.Server;
import com.talvazo.enterprise.webtier.startup.BESCore;

import java.util.HashMap;

/**
 * Embedded server starter that builds the server from the configured domain.
 */
public class Embedded extends BESCore {
    private static final Log log = LogFactory.getLog(Embedded.class);

    private EmbeddedCloudWebContainer embeddedCloudWebContainer;
    protected HashMap<String,BESCoyoteConnector> connectorMap;
    
    @Override
    public Server getServer(){
        // Once built, the server is returned as is, so the flag, system property and context below
        // are set only on the first build.
        if( server!=null ) {
            return server;
        }
        
        defaultConnectorCreated=true;
        
        // Sets a JVM-wide system property before the container is created.
        System.setProperty("bes.useNaming", "false");

        // Create a default server instance
        try {
            DomTemplate rootConfig = ConfigHelper.getDomTemplate();

            ServerContextImpl context = new ServerContextImpl(rootConfig);
            context.setCommonClassLoader(Embedded.class.getClassLoader());
            context.setSharedClassLoader(Embedded.class.getClassLoader());

            // The context is published globally before the container is created from it.
            ContextHolder.setServerContext(context);

            // Also fills connectorMap, so getConnectorMap returns null until getServer has run.
            embeddedCloudWebContainer = getInstance(context);

            server = embeddedCloudWebContainer.getServer();
            
            // Runs only after the server field has been assigned.
            initBaseDir();
        } catch (Exception ex) {
            log.warn("Failure to build server!",ex);
            throw new RuntimeException(ex);
        }
        return server;
    }

    private EmbeddedCloudWebContainer getInstance(ServerContextImpl context) {
        EmbeddedCloudWebContainer webContainer = (EmbeddedCloudWebContainer) EmbeddedCloudWebContainer.createInstance(context);
        connectorMap = webContainer.connectorMap;
        return webContainer;
    }

    public HashMap<String, BESCoyoteConnector> getConnectorMap() {
        return connectorMap;
    }

    public EmbeddedCloudWebContainer getEmbeddedCloudWebContainer() {
        return embeddedCloudWebContainer;
    }
}
