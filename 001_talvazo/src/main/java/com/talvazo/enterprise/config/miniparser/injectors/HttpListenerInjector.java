/*
 * Registers in the parser context the default child elements of the http-listener element, along
 * with a default attribute for its http-protocol child, before the listener's children are read.
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import com.talvazo.enterprise.config.miniparser.DomParserContext;
import com.talvazo.enterprise.config.miniparser.DomTemplate;

public class HttpListenerInjector extends SingleElementInjector {

    private static final String HTTP_LISTENER_PATH = "server/web-container/http-listener";

    @Override
    protected void prepareDefaultElements(DomParserContext parserContext, DomTemplate domTemplate, String navigatorPath) {
        // Keyed by the constant rather than by navigatorPath; the two are always equal here,
        // because the base class calls this only when the paths match. Each call returns the
        // context, which is what makes the chain work. The methods default is one comma-separated
        // string.
        parserContext.addDefaultElement(HTTP_LISTENER_PATH, "keep-alive")
          .addDefaultElement(HTTP_LISTENER_PATH, "gmssl")
          .addDefaultElement(HTTP_LISTENER_PATH, "ssl")
          .addDefaultElement(HTTP_LISTENER_PATH, "http2-protocol")
          .addDefaultElement(HTTP_LISTENER_PATH, "http-protocol")
          .addAttributeConfig(HTTP_LISTENER_PATH + "/http-protocol", new DomParserContext.AttributeConfig()
          .name("not-allow-http-methods")
          .defaultValue("OPTIONS,TRACE"));

    }

    @Override
    public String supportNavigatorPath() {
        return HTTP_LISTENER_PATH;
    }


}
