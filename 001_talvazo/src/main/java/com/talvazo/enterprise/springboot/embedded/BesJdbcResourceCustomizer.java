package com.talvazo.enterprise.springboot.embedded;

import org.apache.catalina.deploy.NamingResourcesImpl;

/**
 * Callback interface that can be used to add JDBC resources to the server's global naming resources.
 */
@FunctionalInterface
public interface BesJdbcResourceCustomizer {

    void customize(NamingResourcesImpl namingResources);
}
