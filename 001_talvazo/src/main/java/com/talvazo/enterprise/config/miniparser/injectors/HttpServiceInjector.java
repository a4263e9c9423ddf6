/*
 * Before the children of http-service are parsed, registers three default child elements in the
 * parser context, along with default attribute values for two of them, each keyed by the child's
 * full path.
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import com.talvazo.enterprise.config.miniparser.DomParserContext;
import com.talvazo.enterprise.config.miniparser.DomTemplate;

public class HttpServiceInjector extends SingleElementInjector {

    private static final String HTTP_SERVICE_PATH = "server/web-container/http-service";

    @Override
    public String supportNavigatorPath() {
        return HTTP_SERVICE_PATH;
    }

    @Override
    protected void prepareDefaultElements(DomParserContext parserContext, DomTemplate domTemplate, String navigatorPath) {
        // Each attribute default is keyed by the full child path, for example HTTP_SERVICE_PATH +
        // "/access-log", so it applies only to that child. Every default value is a string,
        // including the numeric and boolean ones. The jar-scanner's own children are registered by
        // JarScannerInjector at the deeper path.
        parserContext.addDefaultElement(HTTP_SERVICE_PATH, "http-file")
          .addDefaultElement(HTTP_SERVICE_PATH, "access-log")
          .addAttributeConfig(HTTP_SERVICE_PATH + "/access-log",
            new DomParserContext.AttributeConfig().name("max-history-files").defaultValue("10"))
          .addAttributeConfig(HTTP_SERVICE_PATH + "/access-log",
            new DomParserContext.AttributeConfig().name("rotation-size").defaultValue("10485760"))
          .addAttributeConfig(HTTP_SERVICE_PATH + "/access-log",
            new DomParserContext.AttributeConfig().name("buffered").defaultValue("true"))
          .addAttributeConfig(HTTP_SERVICE_PATH + "/access-log",
            new DomParserContext.AttributeConfig().name("encoding").defaultValue("UTF-8"))
          .addDefaultElement(HTTP_SERVICE_PATH, "jar-scanner")
          .addAttributeConfig(HTTP_SERVICE_PATH + "/jar-scanner",
            new DomParserContext.AttributeConfig().name("scan-all-directories").defaultValue("false"))
          .addAttributeConfig(HTTP_SERVICE_PATH + "/jar-scanner",
            new DomParserContext.AttributeConfig().name("scan-all-files").defaultValue("false"))
          .addAttributeConfig(HTTP_SERVICE_PATH + "/jar-scanner",
            new DomParserContext.AttributeConfig().name("scan-class-path").defaultValue("true"))
          .addAttributeConfig(HTTP_SERVICE_PATH + "/jar-scanner",
            new DomParserContext.AttributeConfig().name("scan-bootstrap-class-path").defaultValue("false"))
        ;
    }
}
