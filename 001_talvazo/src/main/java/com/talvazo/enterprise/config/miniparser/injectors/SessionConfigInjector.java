/*
 * Registers cookie-processor as a default child under the fixed path
 * "server/web-container/session-config", ignoring the navigatorPath argument. WebContainerInjector
 * also registers cookie-processor under the same path.
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import com.talvazo.enterprise.config.miniparser.DomParserContext;
import com.talvazo.enterprise.config.miniparser.DomTemplate;

/**
 * 默认注入session-config的相关元素
 * <p>
 */
public class SessionConfigInjector extends SingleElementInjector {

    private static final String SESSION_CONFIG_PATH = "server/web-container/session-config";

    @Override
    public String supportNavigatorPath() {
        return SESSION_CONFIG_PATH;
    }

    @Override
    protected void prepareDefaultElements(DomParserContext parserContext, DomTemplate domTemplate, String navigatorPath) {
        parserContext.addDefaultElement(SESSION_CONFIG_PATH, "cookie-processor");
    }

}
