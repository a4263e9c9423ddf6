// Stands in for the forked web tier's fork-only BeanInspectUtils: sets bean properties named as in the
// configuration (dashed or not) through upstream's IntrospectionUtils.
package com.talvazo.enterprise.web.util;

import java.util.List;
import java.util.Map;

import org.apache.tomcat.util.IntrospectionUtils;

import com.talvazo.enterprise.config.miniparser.DomTemplate;

public class BeanInspectUtils {

    /** Sets each name/value pair on the bean; names the bean has no setter for are skipped. */
    public static void transmitProperties(Object bean, Map<String, String> properties) {
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            transmitProperty(bean, entry.getKey(), entry.getValue());
        }
    }

    /** Sets every attribute of the element; a null bean or element sets nothing. */
    public static void transmitProperties(Object bean, DomTemplate element) {
        if (bean != null && element != null) {
            transmitProperties(bean, element.getAllAttributes());
        }
    }

    /** Each element is a property element: its name and value attributes. */
    public static void transmitProperties(Object bean, List<DomTemplate> properties) {
        if (bean != null && properties != null) {
            for (DomTemplate property : properties) {
                transmitProperty(bean, property.getAttribute(DomTemplate.ATTRIBUTE_NAME),
                        property.getAttribute(DomTemplate.ATTRIBUTE_VALUE));
            }
        }
    }

    /**
     * Sets one property, "max-pool-size" naming setMaxPoolSize; false when the bean has no such setter
     * or the name or value is null.
     */
    public static boolean transmitProperty(Object bean, String name, String value) {
        if (bean == null || name == null || value == null) {
            return false;
        }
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
