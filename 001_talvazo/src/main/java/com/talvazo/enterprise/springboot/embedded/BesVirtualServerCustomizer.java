package com.talvazo.enterprise.springboot.embedded;

import org.apache.catalina.Host;

/**
 * Callback interface that can be used to customize the virtual server the application runs on.
 */
@FunctionalInterface
public interface BesVirtualServerCustomizer {

    void customize(Host host);
}
