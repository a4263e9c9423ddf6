package com.talvazo.appserv.lic.message;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Helper class to get messages for a resource bundle
 */
public final class LicenseMessages {

    /**
     * ResourceBundle
     */
    private ResourceBundle bundle = null;

    private static final LicenseMessages INSTANCE = new LicenseMessages(Locale.getDefault(),
            "com/talvazo/appserv/lic/locale/license");

    /**
     * Constructs a new instance of LicenseMessages for the specified locale
     */
    private LicenseMessages(Locale locale, String cls) {
        try {
            if (locale == null) {
                locale = Locale.getDefault();
            }
            bundle = ResourceBundle.getBundle(cls, locale);
        } catch (Exception e) {
        }
    }

    /**
     * Gets the formatted message for the given id.
     */
    public final String getMessage(String msgId) {
        return formatMessage(msgId, new Object[] { });
    }

    public final String getMessage(String msgId, String parameter1) {
        if (parameter1 == null || parameter1.toString().trim().equals("")) {
            parameter1 = "''";
        }
        return formatMessage(msgId, new Object[] { parameter1 });
    }

    public final String getMessage(String msgId, Object... args) {
        return formatMessage(msgId, args);
    }

    /**
     * Format a message string. If a bundle is present, get the corresponding pattern from it for formatting
     * @param msgId message id
     * @param args message arguments
     * @return String formatted message
     */
    public final String formatMessage(String msgId, Object... args) {
        /*
         * If no bundle return a formatted version of the msgId
         */
        if (bundle == null) {
            return MessageFormat.format(msgId, args);
        }
        try {
            String pattern;

            pattern = bundle.getString(msgId);
            return MessageFormat.format(pattern, args);
        } catch (Exception e) {
            return MessageFormat.format(msgId, args);
        }
    }

    public static final LicenseMessages getInstance() {
        return INSTANCE;
    }

    public static final LicenseMessages get() {
        return INSTANCE;
    }

}
