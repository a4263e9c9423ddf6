package com.talvazo.enterprise.appserver.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class ArgumentHelper {

    /**
     * Maps each option to its value: "--name value" and "--name=value" both give "--name" -> "value"; an option
     * followed by another option or by nothing gives "true". Keys keep their dashes; other arguments are skipped.
     */
    public static Map<String, String> argsToMap(String[] args) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (!arg.startsWith("-")) {
                continue;
            }
            int eq = arg.indexOf('=');
            if (eq > 0) {
                map.put(arg.substring(0, eq), arg.substring(eq + 1));
            } else if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                map.put(arg, args[++i]);
            } else {
                map.put(arg, "true");
            }
        }
        return map;
    }
}
