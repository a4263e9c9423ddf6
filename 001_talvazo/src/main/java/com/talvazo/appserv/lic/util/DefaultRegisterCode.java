package com.talvazo.appserv.lic.util;

import java.net.InetAddress;

/**
 * Client identity used when no register code can be read from the network adapters.
 */
public final class DefaultRegisterCode {

    private DefaultRegisterCode() {
    }

    /**
     * The host name, or "localhost" when it cannot be resolved.
     */
    public static String get() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
