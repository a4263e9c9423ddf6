package com.talvazo.appserv.lic.support.appserver;

/**
 * Features a license can register, as written in Register.feature and in the feature lists
 * passed to the checks. ALL stands for every feature.
 */
public enum Delimiters {

    ALL,
    WEB;

    /**
     * Matches the name ignoring case; gives null for an unknown name.
     */
    public static Delimiters fromString(String value) {
        for (Delimiters d : values()) {
            if (d.name().equalsIgnoreCase(value)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Example: format(" or ") gives "ALL or WEB".
     */
    public static String format(String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (Delimiters d : values()) {
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(d);
        }
        return sb.toString();
    }
}
