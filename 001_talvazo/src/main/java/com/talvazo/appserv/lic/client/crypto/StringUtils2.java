/*
 * Static string helpers that treat a null input the same as an empty one.
 */
package com.talvazo.appserv.lic.client.crypto;

import java.util.List;

public final class StringUtils2 {

    private StringUtils2() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * A null list gives an empty string, while a null element inside the list shows up as "null".
     */
    public static String join(List<String> items, String delimiter) {
        return items == null ? "" : String.join(delimiter, items);
    }
}
