package com.talvazo.enterprise.server.builder;

import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.context.ContextHolder;
import com.talvazo.enterprise.context.ServerContextImpl;
import com.talvazo.enterprise.web.CloudWebContainer;
import org.apache.catalina.Server;

/**
 * Builds the standalone server from the root configuration: the server context every part of the web container
 * reads its settings and class loaders from, then the container itself.
 */
public class WebModuleBuilder {

    private ClassLoader classLoader;

    private ClassLoader bcsClassLoader;

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void setBcsClassLoader(ClassLoader bcsClassLoader) {
        this.bcsClassLoader = bcsClassLoader;
    }

    public Server buildWebContainer(DomTemplate rootConfig) {
        ServerContextImpl context = new ServerContextImpl(rootConfig);
        context.setCommonClassLoader(classLoader);
        context.setSharedClassLoader(classLoader);
        context.setBcsClassLoader(bcsClassLoader);
        // Registered before the container is built: hosts and web modules read it while they start.
        ContextHolder.setServerContext(context);
        return CloudWebContainer.createInstance(context).getServer();
    }
}
