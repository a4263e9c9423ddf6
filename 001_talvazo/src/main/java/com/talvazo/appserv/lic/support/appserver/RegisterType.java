package com.talvazo.appserv.lic.support.appserver;

/**
 * How the expiry of a license is counted, as written in Term.type: from the time the license was
 * generated, or from the install time of the server.
 */
public enum RegisterType {

    GENERATED_TIME,
    INSTALLED_TIME;

    public static String join(String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (RegisterType t : values()) {
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(t);
        }
        return sb.toString();
    }
}
