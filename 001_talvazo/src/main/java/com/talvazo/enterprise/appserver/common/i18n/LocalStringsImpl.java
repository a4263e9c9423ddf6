package com.talvazo.enterprise.appserver.common.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of a package, read from the LocalStrings bundle beside the given class. A key the bundle
 * lacks is returned as the key followed by its arguments.
 */
public class LocalStringsImpl {

    private final ResourceBundle bundle;

    public LocalStringsImpl(Class<?> clazz) {
        ResourceBundle found;
        try {
            found = ResourceBundle.getBundle(clazz.getPackage().getName() + ".LocalStrings",
                    java.util.Locale.getDefault(), clazz.getClassLoader());
        } catch (MissingResourceException e) {
            found = null;
        }
        this.bundle = found;
    }

    public String get(String key, Object... args) {
        if (bundle != null && bundle.containsKey(key)) {
            return MessageFormat.format(bundle.getString(key), args);
        }
        StringBuilder sb = new StringBuilder(key);
        for (Object arg : args) {
            sb.append(' ').append(arg);
        }
        return sb.toString();
    }
}
