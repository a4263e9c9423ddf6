package com.talvazo.enterprise.appserver.common.util;

import com.talvazo.enterprise.config.miniparser.SystemPropertyValueTranslator;

/**
 * Paths below a server directory and system-property syntax helpers.
 */
public class SystemPropertyConstants {

    public static final String CONF_PATH = "/" + ServerLayoutConstants.CONFIG_DIR + "/";

    public static final String CONFIG_FILENAME = ServerLayoutConstants.CONFIG_FILENAME;

    /**
     * Flag file written once the configuration secrets of a server directory are encrypted.
     */
    public static final String SYSTEM_CRYPT_INIT_FILE_PATH = CONF_PATH + "security/.cryptinit";

    /**
     * Separates the per-certificate values of a GM SSL connector setting.
     */
    public static final String GMSSL_SEPARATOR = ";";

    /**
     * True for a whole "${name}" reference.
     */
    public static boolean isSystemPropertySyntax(String s) {
        return s != null && s.startsWith("${") && s.endsWith("}") && s.length() > 3;
    }

    /**
     * Replaces ${name} references with the system properties' values.
     */
    public static String replace(String s) {
        return SystemPropertyValueTranslator.getInstance().getTranslatedValue(s);
    }
}
