/*
 * Describes the repeated session-manager children of "server/web-container/session-managers" for
 * MultipleElementsInjector. It gives the tag name, "name" as the attribute that identifies each
 * instance, and the attribute sets to inject. getAttributes builds a new list on every call
 * holding a single map, name=default, so exactly one default session-manager is described.
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 注入session-managers下的session-manager
 * <p>
 */
public class SessionManagersInjector extends MultipleElementsInjector {

    @Override
    public String supportNavigatorPath() {
        return "server/web-container/session-managers";
    }

    @Override
    protected String getTagName() {
        return "session-manager";
    }

    @Override
    protected String getUniqueAttributeName() {
        return "name";
    }

    @Override
    protected List<Map<String, String>> getAttributes() {
        List<Map<String, String>> sessionManagers = new ArrayList<>();
        Map<String, String> defaultSessionManager = new HashMap<>();
        defaultSessionManager.put("name", "default");
        sessionManagers.add(defaultSessionManager);
        return sessionManagers;
    }
}
