/*
 * Abstract lookup contract for rewrite variables. Subclasses supply request, SSL, header and
 * resource values and the URI charset, while resolveEnv reads JVM system properties rather than
 * operating-system environment variables.
 */
package com.talvazo.enterprise.webtier.valves.rewrite;

import java.nio.charset.Charset;

/**
 * Abstract resolver for the purpose of mapping properties.
 */
public abstract class Resolver {

    public abstract String resolve(String key);

    public String resolveEnv(String key) {
        return System.getProperty(key);
    }

    public abstract String resolveSsl(String key);

    public abstract String resolveHttp(String header);

    public abstract boolean resolveResource(int type, String resource);
    
    public abstract Charset getUriCharset();

}
