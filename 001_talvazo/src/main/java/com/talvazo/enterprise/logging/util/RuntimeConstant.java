package com.talvazo.enterprise.logging.util;

/**
 * Logging switches read once from system properties at start.
 */
public final class RuntimeConstant {

    /**
     * True when -Dcom.talvazo.logging.keyvalue.logsource=true: every record carries its source
     * class and method, not only FINE and finer ones.
     */
    public static final boolean LOG_SOURCE_IN_KEY_VALUE = "true".equals(
            System.getProperty("com.talvazo.logging.keyvalue.logsource"));

    private RuntimeConstant() {
    }
}
