/*
 * Static string helpers: an empty check, the text after the last separator, and conversion of
 * hyphenated names to camel case.
 */
package com.talvazo.enterprise.config.spring.boot.util;

public class StringUtils {
    public static boolean isEmpty(String v) {
        return v == null || v.length() == 0;
    }
    public static String getLastName(String str, String sep){
        if(str == null || sep == null){
            return str;
        }
        int lastIndexOf = str.lastIndexOf(sep);
        // With no match the whole string comes back; "a.b.c" with "." gives "c".
        return lastIndexOf < 0 ? str : str.substring(lastIndexOf + sep.length());
    }
    public static String getCamelName(String str){
        // A null str throws here, and text without a hyphen is returned unchanged, case included.
        if(!str.contains("-")){
            return str;
        }
        StringBuffer result = new StringBuffer();
        // Split drops trailing empty parts, so "foo-bar-" gives "fooBar".
        String[] strs = str.split("-");
        if (strs != null && strs.length > 0) {
            result.append(strs[0].toLowerCase());
            for (int i = 1; i < strs.length; i++) {
                result.append(upperCaseFirstOnly(strs[i]));
            }
        }
        return result.toString();
    }

    public static String upperCaseFirstOnly(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        // The rest is lower-cased too, so "hELLO" becomes "Hello".
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }
}
