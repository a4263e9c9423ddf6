package com.talvazo.enterprise.springboot.embedded;

import com.talvazo.enterprise.webtier.connector.Connector;

/**
 * Callback interface that can be used to customize the connector of each http listener.
 */
@FunctionalInterface
public interface BesConnectorCustomizer {

    void customize(Connector connector);
}
