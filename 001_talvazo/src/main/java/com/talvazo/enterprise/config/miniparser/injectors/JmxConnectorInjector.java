/*
 * Registers ssl as a default child of jmx-connector when that element is parsed, and adds nothing
 * else.
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import com.talvazo.enterprise.config.miniparser.DomParserContext;
import com.talvazo.enterprise.config.miniparser.DomTemplate;

public class JmxConnectorInjector extends SingleElementInjector {

    private static final String JMX_CONNECTOR_PATH = "server/jmx-connector";

    @Override
    protected void prepareDefaultElements(DomParserContext parserContext, DomTemplate domTemplate, String navigatorPath) {
        // Keyed by the same constant that supportNavigatorPath returns, so the registration lines
        // up with the element that triggered it.
        parserContext.addDefaultElement(JMX_CONNECTOR_PATH, "ssl");
    }

    @Override
    public String supportNavigatorPath() {
        return JMX_CONNECTOR_PATH;
    }
}
