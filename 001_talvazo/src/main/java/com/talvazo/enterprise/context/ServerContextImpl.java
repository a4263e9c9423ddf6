/*
 * Holds a parsed configuration fixed at construction and up to three optional class loaders set
 * afterwards. Each getter resolves its fallback at call time, so setting a loader later changes
 * what every dependent getter returns.
 */
package com.talvazo.enterprise.context;

import com.talvazo.enterprise.config.miniparser.DomTemplate;

/**
 * Server context over a parsed server configuration. A class loader that was never set falls back:
 * shared to common, bcs to shared, common to this class's loader.
 */
public class ServerContextImpl implements ServerContext {

    private final DomTemplate configBean;

    private ClassLoader commonClassLoader;

    private ClassLoader sharedClassLoader;

    private ClassLoader bcsClassLoader;

    public ServerContextImpl(DomTemplate configBean) {
        this.configBean = configBean;
    }

    @Override
    public DomTemplate getConfigBean() {
        return configBean;
    }

    @Override
    public ClassLoader getCommonClassLoader() {
        // With only common set, shared and bcs also return it, and with none set, all three return
        // this class's loader.
        return commonClassLoader != null ? commonClassLoader : ServerContextImpl.class.getClassLoader();
    }

    public void setCommonClassLoader(ClassLoader commonClassLoader) {
        this.commonClassLoader = commonClassLoader;
    }

    @Override
    public ClassLoader getSharedClassLoader() {
        return sharedClassLoader != null ? sharedClassLoader : getCommonClassLoader();
    }

    public void setSharedClassLoader(ClassLoader sharedClassLoader) {
        this.sharedClassLoader = sharedClassLoader;
    }

    @Override
    public ClassLoader getBcsClassLoader() {
        return bcsClassLoader != null ? bcsClassLoader : getSharedClassLoader();
    }

    public void setBcsClassLoader(ClassLoader bcsClassLoader) {
        // Passing null restores the fallback to the shared loader.
        this.bcsClassLoader = bcsClassLoader;
    }
}
