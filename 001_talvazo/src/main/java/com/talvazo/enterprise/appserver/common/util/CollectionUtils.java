package com.talvazo.enterprise.appserver.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CollectionUtils {

    /**
     * Copies every String entry of the properties into the map.
     */
    public static void copyProperties(Properties props, Map<String, String> map) {
        copyProperties(props, map, "");
    }

    /**
     * Copies the String entries whose key starts with prefix into the map, keys unchanged.
     */
    public static void copyProperties(Properties props, Map<String, String> map, String prefix) {
        for (String name : props.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                map.put(name, props.getProperty(name));
            }
        }
    }

    public static Map<String, String> propertiesToStringMap(Properties props) {
        Map<String, String> map = new HashMap<>();
        copyProperties(props, map);
        return map;
    }
}
