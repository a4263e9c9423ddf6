/*
 * Describes the default property children of "server/web-container/virtual-server" for
 * MultipleElementsInjector, with "name" as the identifying attribute. getAttributes builds two
 * fresh maps on each call: accessLogEnabled=inherit and an accessLogDirectory value.
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 注入虚拟主机
 * <p>
 */
public class VirtualServerInjector extends MultipleElementsInjector {

    @Override
    public String supportNavigatorPath() {
        return "server/web-container/virtual-server";
    }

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
        List<Map<String, String>> properties = new ArrayList<>();
        Map<String, String> accessLogEnabled = new HashMap<>();
        accessLogEnabled.put("name", "accessLogEnabled");
        accessLogEnabled.put("value", "inherit");
        properties.add(accessLogEnabled);

        Map<String, String> accessLogDirectory = new HashMap<>();
        accessLogDirectory.put("name", "accessLogDirectory");
        // The ${...} placeholder is kept as literal text here; nothing in this class resolves it.
        accessLogDirectory.put("value", "${com.talvazo.instanceRoot}/logs/access");
        properties.add(accessLogDirectory);
        return properties;
    }
}
