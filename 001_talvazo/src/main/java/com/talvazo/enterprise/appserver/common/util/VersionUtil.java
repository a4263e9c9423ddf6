package com.talvazo.enterprise.appserver.common.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Product name and version, read from version.properties beside this class. Patch information
 * comes from patch.properties beside it when a patch is installed.
 */
public final class VersionUtil {

    private static final Properties VERSION = load("version.properties");
    private static final Properties PATCH = load("patch.properties");

    private VersionUtil() {
    }

    private static Properties load(String name) {
        Properties props = new Properties();
        try (InputStream in = VersionUtil.class.getResourceAsStream(name)) {
            if (in != null) {
                props.load(in);
            }
        } catch (Exception e) {
            // a missing or unreadable file leaves the properties empty
        }
        return props;
    }

    public static String getProductName() {
        return VERSION.getProperty("product.name", "");
    }

    /**
     * Example: "9.5". Licenses are checked against this prefix.
     */
    public static String getVersionMajor() {
        return VERSION.getProperty("version.major", "");
    }

    /**
     * Example: "9.5.5".
     */
    public static String getBuildVersion() {
        return VERSION.getProperty("version.build", "");
    }

    /**
     * The last year of the copyright period.
     */
    public static String getCopyrightDuration() {
        return VERSION.getProperty("copyright.year", "");
    }

    /**
     * Example: "BES/9.5.5".
     */
    public static String getServerInfo() {
        return getProductName() + "/" + getBuildVersion();
    }

    public static Properties getPatchProperties() {
        return PATCH;
    }

    /**
     * Example: "(patch build 9.5.5.1)", or "" when no patch is installed.
     */
    public static String getPatchVersion() {
        String patch = PATCH.getProperty("PatchVersion");
        return patch == null || patch.isEmpty() ? "" : "(patch build " + patch + ")";
    }

    /**
     * The server info, followed by the patch version when a patch is installed.
     */
    public static String getFullVersion() {
        String patch = getPatchVersion();
        return patch.isEmpty() ? getServerInfo() : getServerInfo() + " " + patch;
    }
}
