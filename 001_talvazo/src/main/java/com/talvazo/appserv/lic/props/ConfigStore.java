/*
 * Loads lic.properties once, when the class initializes, and serves key lookups from it.
 */
package com.talvazo.appserv.lic.props;

import com.talvazo.appserv.lic.Auth;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @desc 配置信息
 */
public class ConfigStore {

    private static final Properties props = new Properties();

    static {
        // The name is resolved relative to Auth's package; a missing resource leaves the
        // properties empty, so getProperty returns null.
        try (InputStream in = Auth.class.getResourceAsStream("lic.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (Exception e) {
            // Load errors are only logged, not rethrown.
            Logger.getLogger(ConfigStore.class.getName()).log(Level.SEVERE, e.getMessage());
        }
    }

    public static String getProperty(String key) {
        return props.getProperty(key);
    }

}
