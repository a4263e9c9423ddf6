/*
 * Supplies three default property children, each a name and value pair, for manager-properties;
 * each one is added only when no existing property carries the same name.
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagerPropertiesInjector extends MultipleElementsInjector {

    @Override
    protected String getTagName() {
        return "property";
    }

    @Override
    protected String getUniqueAttributeName() {
        return "name";
    }

    @Override
    protected List<Map<String, String>> getAttributes() {
        // Values are plain strings, and "-1" for maxActiveSessions is passed through exactly as
        // written.
        List<Map<String, String>> properties = new ArrayList<>();

        Map<String, String> maxInactiveInterval = new HashMap<>();
        maxInactiveInterval.put("name", "maxInactiveInterval");
        maxInactiveInterval.put("value", "1800");
        properties.add(maxInactiveInterval);

        Map<String, String> reapInterval = new HashMap<>();
        reapInterval.put("name", "reapInterval");
        reapInterval.put("value", "60");
        properties.add(reapInterval);

        Map<String, String> maxActiveSessions = new HashMap<>();
        maxActiveSessions.put("name", "maxActiveSessions");
        maxActiveSessions.put("value", "-1");
        properties.add(maxActiveSessions);

        return properties;
    }

    @Override
    public String supportNavigatorPath() {
        return "server/web-container/session-managers/session-manager/manager-properties";
    }
}
