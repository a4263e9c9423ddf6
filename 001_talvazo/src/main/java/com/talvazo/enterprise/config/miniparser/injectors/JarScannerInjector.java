/*
 * Registers jar-scan-filter as a default child of the jar-scanner element, with two default
 * attribute values, before the jar-scanner's children are parsed.
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import com.talvazo.enterprise.config.miniparser.DomParserContext;
import com.talvazo.enterprise.config.miniparser.DomTemplate;

public class JarScannerInjector extends SingleElementInjector {

    @Override
    public String supportNavigatorPath() {
        return "server/web-container/http-service/jar-scanner";
    }

    @Override
    protected void prepareDefaultElements(DomParserContext parserContext, DomTemplate domTemplate, String navigatorPath) {
        // The repeated path literals must stay equal to supportNavigatorPath, because the
        // registrations are keyed by these strings and not by navigatorPath. Both defaults are the
        // string "true".
        parserContext.addDefaultElement("server/web-container/http-service/jar-scanner", "jar-scan-filter")
          .addAttributeConfig("server/web-container/http-service/jar-scanner/jar-scan-filter",
            new DomParserContext.AttributeConfig().name("default-pluggability-scan").defaultValue("true"))
          .addAttributeConfig("server/web-container/http-service/jar-scanner/jar-scan-filter",
            new DomParserContext.AttributeConfig().name("default-tld-scan").defaultValue("true"));
    }
}
