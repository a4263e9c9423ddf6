package com.talvazo.enterprise.config.miniparser;

/**
 * Expands ${name} references in configuration values with system properties, e.g.
 * "${com.talvazo.instanceRoot}/logs" becomes "/srv/bes/logs". A reference to an unset property is
 * left as written.
 */
public class SystemPropertyValueTranslator {

    private static final SystemPropertyValueTranslator INSTANCE = new SystemPropertyValueTranslator();

    public static SystemPropertyValueTranslator getInstance() {
        return INSTANCE;
    }

    public String getTranslatedValue(String value) {
        if (value == null || value.indexOf("${") < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int start;
        while ((start = value.indexOf("${", from)) >= 0) {
            int end = value.indexOf('}', start + 2);
            if (end < 0) {
                break;
            }
            String resolved = System.getProperty(value.substring(start + 2, end));
            sb.append(value, from, start).append(resolved != null ? resolved : value.substring(start, end + 1));
            from = end + 1;
        }
        return sb.append(value.substring(from)).toString();
    }
}
