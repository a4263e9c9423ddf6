package com.talvazo.enterprise.appserver.common.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * String helpers. All accept null.
 */
public class StringUtils {

    /**
     * True for a non-null, non-empty string.
     */
    public static boolean ok(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /**
     * Null becomes "".
     */
    public static String nvl(String s) {
        return s == null ? "" : s;
    }

    /**
     * The trimmed, non-empty parts of s between delimiters, in order; none for null.
     */
    public static Set<String> parseStringSet(String s, String delimiter) {
        Set<String> result = new LinkedHashSet<>();
        if (s != null) {
            for (String part : s.split(java.util.regex.Pattern.quote(delimiter))) {
                if (!part.trim().isEmpty()) {
                    result.add(part.trim());
                }
            }
        }
        return result;
    }

    /**
     * Whether the array holds an element equal to s.
     */
    public static boolean contains(String[] array, String s) {
        if (array != null) {
            for (String item : array) {
                if (item == null ? s == null : item.equals(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Joins the items with the separator, a null item as "", so positions are kept.
     */
    public static String join(List<String> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(nvl(items.get(i)));
        }
        return sb.toString();
    }

    /**
     * "Directory" becomes "directory".
     */
    public static String lowerCaseFirst(String s) {
        if (isEmpty(s)) {
            return s;
        }
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * "max-keep-alive-requests" becomes "maxKeepAliveRequests".
     */
    public static String strikeToCamel(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : s.toCharArray()) {
            if (c == '-') {
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }
}
