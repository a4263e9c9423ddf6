package com.talvazo.enterprise.config.miniparser;

import java.util.ArrayList;
import java.util.List;

/**
 * Path of an element in a DomTemplate tree, segments separated by '/', starting with the root
 * element, e.g. "server/web-container/http-listener[name=http-listener-1]". A segment may pick one
 * of several same-named children by a key attribute written as [attribute=value]; '/' inside the
 * brackets belongs to the value.
 */
public class ConfigBeanPath {

    private final String fullPath;
    private final List<String> segments;

    public ConfigBeanPath(String fullPath) {
        this.fullPath = fullPath;
        String path = fullPath.startsWith("/") ? fullPath.substring(1) : fullPath;
        this.segments = split(path);
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("Empty config bean path.");
        }
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getRootPath() {
        return segments.get(0);
    }

    public String getElementName() {
        return getElementInPath(segments.get(segments.size() - 1));
    }

    /**
     * Null for a path naming only the root element.
     */
    public ConfigBeanPath getParentPath() {
        if (segments.size() < 2) {
            return null;
        }
        return new ConfigBeanPath(String.join("/", segments.subList(0, segments.size() - 1)));
    }

    /**
     * The segments below the root element: "server/a/b[k=v]" gives [a, b[k=v]].
     */
    public static List<String> splitPath(String fullPath) {
        List<String> all = split(fullPath.startsWith("/") ? fullPath.substring(1) : fullPath);
        return all.isEmpty() ? all : all.subList(1, all.size());
    }

    public static String getElementInPath(String segment) {
        int open = segment.indexOf('[');
        return open < 0 ? segment : segment.substring(0, open);
    }

    public static String getAttributeNameInPath(String segment) {
        String key = keyOf(segment);
        return key == null ? null : key.substring(0, key.indexOf('='));
    }

    public static String getAttributeValueInPath(String segment) {
        String key = keyOf(segment);
        return key == null ? null : key.substring(key.indexOf('=') + 1);
    }

    private static String keyOf(String segment) {
        int open = segment.indexOf('[');
        if (open < 0) {
            return null;
        }
        if (!segment.endsWith("]") || segment.indexOf('=', open) < 0) {
            throw new IllegalArgumentException("Bad key in path segment " + segment);
        }
        return segment.substring(open + 1, segment.length() - 1);
    }

    private static List<String> split(String path) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int depth = 0;
        for (char c : path.toCharArray()) {
            if (c == '/' && depth == 0) {
                if (current.length() > 0) {
                    result.add(current.toString());
                }
                current.setLength(0);
                continue;
            }
            depth += c == '[' ? 1 : c == ']' ? -1 : 0;
            current.append(c);
        }
        if (current.length() > 0) {
            result.add(current.toString());
        }
        return result;
    }
}
