package com.talvazo.enterprise.appserver.common.security;

import com.talvazo.enterprise.appserver.common.util.ServerLayoutConstants;
import com.talvazo.enterprise.appserver.common.util.SystemPropertyConstants;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.miniparser.SystemPropertyValueTranslator;
import com.talvazo.enterprise.config.provider.ConfigProviderHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

/**
 * Salts of the users of a file realm. The realm is the auth-realm of that name in the server
 * configuration under com.talvazo.instanceRoot; its pathname attribute names the key file, one
 * user a line: "user;{SSHA256}...;groups".
 */
public class FileRealmHelper {

    private static final int SALT_LENGTH = 8;

    /**
     * The salt already stored for the user in the realm's key file, so the user keeps it, or a new
     * random one when there is none.
     */
    public static byte[] getUserSalt(String realmName, String userName, byte[] password) {
        byte[] salt = null;
        File keyFile = getKeyFile(realmName);
        if (keyFile != null && keyFile.isFile()) {
            try {
                for (String line : Files.readAllLines(keyFile.toPath(), StandardCharsets.UTF_8)) {
                    String[] fields = line.split(";");
                    if (fields.length > 1 && fields[0].trim().equals(userName)) {
                        salt = SSHA.decodeSalt(fields[1].trim(), SSHA.ALGO_SHA256);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Failed to read " + keyFile.getAbsolutePath() + ".", e);
            }
        }
        if (salt == null) {
            salt = new byte[SALT_LENGTH];
            new SecureRandom().nextBytes(salt);
        }
        return salt;
    }

    private static File getKeyFile(String realmName) {
        String instanceRoot = System.getProperty(ServerLayoutConstants.INSTANCE_ROOT_PROPERTY);
        if (instanceRoot == null) {
            return null;
        }
        File configFile = new File(instanceRoot + SystemPropertyConstants.CONF_PATH
                + SystemPropertyConstants.CONFIG_FILENAME);
        if (!configFile.isFile()) {
            return null;
        }
        try {
            DomTemplate server = ConfigProviderHelper.parseServer(
                    new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
            DomTemplate securityService = server.getElement("security-service");
            for (DomTemplate realm : securityService == null ? java.util.List.<DomTemplate>of()
                    : securityService.getElements("auth-realm")) {
                if (realmName.equals(realm.getAttribute("name")) && realm.getAttribute("pathname") != null) {
                    return new File(SystemPropertyValueTranslator.getInstance()
                            .getTranslatedValue(realm.getAttribute("pathname")));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + configFile.getAbsolutePath() + ".", e);
        }
        return null;
    }
}
