package com.talvazo.enterprise.context;

import com.talvazo.enterprise.config.miniparser.DomTemplate;

/**
 * What the web container is built from: the parsed server configuration and the class loaders of
 * the server, its shared libraries and its bcs libraries.
 */
public interface ServerContext {

    DomTemplate getConfigBean();

    ClassLoader getCommonClassLoader();

    ClassLoader getSharedClassLoader();

    ClassLoader getBcsClassLoader();
}
