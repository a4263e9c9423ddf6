package com.talvazo.enterprise.logging;

/**
 * Helpers for text written into log records.
 */
public final class LogUtil {

    private LogUtil() {
    }

    /**
     * Escapes the record markers "##|" and "|##" inside logged text, so a message cannot end its
     * record early or forge a new one in a file that readers split on these markers: each '#' of
     * a marker gets a leading backslash. Other text is returned unchanged.
     */
    public static String escape(String text) {
        if (text == null || text.indexOf("##") < 0) {
            return text;
        }
        return text.replace("|##", "|\\#\\#").replace("##|", "\\#\\#|");
    }
}
