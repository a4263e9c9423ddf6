/*
 * Only an os.name starting with "Windows" counts, and an unset property gives false.
 */
package com.talvazo.enterprise.appserver.common.util;

public class OSUtils {

    public static boolean isWindowsForSure() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
