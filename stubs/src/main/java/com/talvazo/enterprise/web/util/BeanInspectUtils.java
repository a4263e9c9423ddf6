// Stands in for the forked web tier's fork-only BeanInspectUtils: sets bean properties named as in the
// configuration (dashed or not) through upstream's IntrospectionUtils.
package com.talvazo.enterprise.web.util;

import java.util.Map;

import org.apache.tomcat.util.IntrospectionUtils;

public class BeanInspectUtils {

    /** Sets each name/value pair on the bean; names the bean has no setter for are skipped. */
    public static void transmitProperties(Object bean, Map<String, String> properties) {
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            transmitProperty(bean, entry.getKey(), entry.getValue());
        }
    }

    /** Sets one property, "max-pool-size" naming setMaxPoolSize; false when the bean has no such setter. */
    public static boolean transmitProperty(Object bean, String name, String value) {
        StringBuilder property = new StringBuilder(name.length());
        boolean upper = false;
        for (char c : name.toCharArray()) {
            if (c == '-') {
                upper = true;
            } else {
                property.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return IntrospectionUtils.setProperty(bean, property.toString(), value);
    }
}
