// Stands in for the forked web tier's BESUserDatabaseRealm, the default "file" realm: a RealmBase over the key file
// named by the auth-realm's pathname, one user a line "user;{SSHA256}...;group1,group2" as EncryptMain --sha256
// writes the password; the groups are the user's roles.
package com.talvazo.enterprise.webtier.realm;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.catalina.CredentialHandler;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;

import com.talvazo.enterprise.appserver.common.security.SSHA;

public class BESUserDatabaseRealm extends RealmBase {

    private String pathname;

    private final Map<String, String> passwords = new ConcurrentHashMap<>();

    private final Map<String, List<String>> groups = new ConcurrentHashMap<>();

    public String getPathname() {
        return pathname;
    }

    public void setPathname(String pathname) {
        this.pathname = pathname;
    }

    @Override
    protected void startInternal() throws LifecycleException {
        if (getCredentialHandler() == null) {
            setCredentialHandler(new SshaCredentialHandler());
        }
        passwords.clear();
        groups.clear();
        try {
            for (String line : Files.readAllLines(Path.of(pathname), StandardCharsets.UTF_8)) {
                String[] fields = line.split(";", -1);
                if (line.trim().isEmpty() || line.trim().startsWith("#") || fields.length < 2) {
                    continue;
                }
                String user = fields[0].trim();
                passwords.put(user, fields[1].trim());
                List<String> userGroups = new ArrayList<>();
                for (String group : fields.length > 2 ? fields[2].split(",") : new String[0]) {
                    if (!group.trim().isEmpty()) {
                        userGroups.add(group.trim());
                    }
                }
                groups.put(user, userGroups);
            }
        } catch (IOException | RuntimeException e) {
            throw new LifecycleException("Failed to read the key file " + pathname, e);
        }
        super.startInternal();
    }

    @Override
    protected String getPassword(String username) {
        return passwords.get(username);
    }

    @Override
    protected Principal getPrincipal(String username) {
        List<String> userGroups = groups.get(username);
        return userGroups == null ? null : new GenericPrincipal(username, userGroups);
    }

    /**
     * Salted SHA-256 of the password in the platform charset, as EncryptMain --sha256 computes it.
     */
    static class SshaCredentialHandler implements CredentialHandler {

        @Override
        public boolean matches(String inputCredentials, String storedCredentials) {
            byte[] salt = SSHA.decodeSalt(storedCredentials, SSHA.ALGO_SHA256);
            if (inputCredentials == null || salt == null) {
                return false;
            }
            return MessageDigest.isEqual(encode(salt, inputCredentials).getBytes(StandardCharsets.UTF_8),
                    storedCredentials.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String mutate(String inputCredentials) {
            byte[] salt = new byte[8];
            new SecureRandom().nextBytes(salt);
            return encode(salt, inputCredentials);
        }

        private static String encode(byte[] salt, String password) {
            byte[] bytes = password.getBytes(Charset.defaultCharset());
            return SSHA.encode(salt, SSHA.compute(salt, bytes, SSHA.ALGO_SHA256), SSHA.ALGO_SHA256);
        }
    }
}
