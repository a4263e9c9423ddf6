/*
 * Registers defaults under "server/web-container": session-config, http-service and
 * session-managers as children, plus cookie-processor one level further down under session-config.
 * It always uses the fixed WEB_CONTAINER_PATH constant rather than the navigatorPath argument.
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import com.talvazo.enterprise.config.miniparser.DomParserContext;
import com.talvazo.enterprise.config.miniparser.DomTemplate;

/**
 * 默认注入web-container的相关元素
 * <p>
 */
public class WebContainerInjector extends SingleElementInjector {

    private static final String WEB_CONTAINER_PATH = "server/web-container";

    @Override
    protected void prepareDefaultElements(DomParserContext parserContext, DomTemplate domTemplate, String navigatorPath) {
        parserContext.addDefaultElement(WEB_CONTAINER_PATH, "session-config")
            .addDefaultElement(WEB_CONTAINER_PATH, "http-service")
            .addDefaultElement(WEB_CONTAINER_PATH, "session-managers")
            .addDefaultElement(WEB_CONTAINER_PATH + "/session-config", "cookie-processor");
    }

    @Override
    public String supportNavigatorPath() {
        return WEB_CONTAINER_PATH;
    }

}
