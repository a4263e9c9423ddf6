/*
 * Fixed set of license type constants, with a helper that lists them as one string.
 */
package com.talvazo.appserv.lic.support.appserver;

/**
 * License types, as written in License.type (matched ignoring case).
 */
public enum LicenseKind {

    DEVELOPMENT,
    EVALUATE,
    NORMAL,
    CUSTOMIZE,
    PRIVATE;

    /**
     * Joins the names in declaration order, for example join(", ") gives "DEVELOPMENT, EVALUATE,
     * NORMAL, CUSTOMIZE, PRIVATE", with no delimiter before the first.
     */
    public static String join(String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (LicenseKind k : values()) {
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(k);
        }
        return sb.toString();
    }
}
