/*
 * Registers defaults for one session-manager element. These are manager-properties and
 * session-id-generator as children, plus jvm-route and session-id-length attributes on the
 * generator. Unlike the fixed-path injectors, it keys everything by the navigatorPath argument.
 * The defaults therefore follow whichever session-manager path the caller supplies, e.g.
 * navigatorPath + "/session-id-generator".
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import com.talvazo.enterprise.config.miniparser.DomParserContext;
import com.talvazo.enterprise.config.miniparser.DomParserContext.AttributeConfig;
import com.talvazo.enterprise.config.miniparser.DomTemplate;

/**
 * 默认注入session-manager的相关元素
 * <p>
 */
public class SessionManagerInjector extends SingleElementInjector {

    @Override
    public String supportNavigatorPath() {
        return "server/web-container/session-managers/session-manager";
    }

    @Override
    protected void prepareDefaultElements(DomParserContext parserContext, DomTemplate domTemplate, String navigatorPath) {
        parserContext.addDefaultElement(navigatorPath, "manager-properties")
            .addDefaultElement(navigatorPath, "session-id-generator")
            .addAttributeConfig(navigatorPath + "/session-id-generator",
                new AttributeConfig().name("jvm-route").defaultValue(""))
            .addAttributeConfig(navigatorPath + "/session-id-generator",
                new AttributeConfig().name("session-id-length").defaultValue("16"));
    }
}
