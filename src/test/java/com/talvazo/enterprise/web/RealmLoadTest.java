package com.talvazo.enterprise.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.apache.catalina.Realm;
import org.apache.catalina.realm.LockOutRealm;
import org.apache.catalina.realm.MemoryRealm;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talvazo.enterprise.config.provider.ConfigProviderHelper;
import com.talvazo.enterprise.context.ServerContextImpl;
import com.talvazo.enterprise.webtier.realm.BESUserDatabaseRealm;

/** Realm selection from security-service, without starting a server. */
class RealmLoadTest {

    @TempDir
    Path root;

    private CloudWebContainer build(String securityService) {
        return (CloudWebContainer) EmbeddedCloudWebContainer.createInstance(new ServerContextImpl(ConfigProviderHelper.parseServer(
                "<server adminhost=\"127.0.0.1\" adminport=\"-1\" stop=\"S\"><web-container><http-service/>"
                + "<virtual-server name=\"server\" app-base=\"" + root + "\"/></web-container>" + securityService
                + "</server>")));
    }

    @Test
    void fileRealmIsTheDefaultAndLockingWrapsIt() {
        String old = System.setProperty("com.talvazo.instanceRoot", root.toString());
        CloudWebContainer plain;
        try {
            plain = build("<security-service default-realm=\"file\"/>");
        } finally {
            if (old == null) {
                System.clearProperty("com.talvazo.instanceRoot");
            } else {
                System.setProperty("com.talvazo.instanceRoot", old);
            }
        }
        Realm realm = plain._embedded.getRealm("file");
        assertTrue(realm instanceof BESUserDatabaseRealm, String.valueOf(realm));
        assertEquals(root + "/conf/security/keyfile",
                ((BESUserDatabaseRealm) realm).getPathname());

        CloudWebContainer locking = build("<security-service default-realm=\"file\" lock-enabled=\"true\""
                + " failure-count=\"2\" lock-out-time=\"60\"><auth-realm name=\"file\" class-name=\""
                + BESUserDatabaseRealm.class.getName() + "\" pathname=\"" + root.resolve("keys") + "\"/></security-service>");
        LockOutRealm lockOut = (LockOutRealm) locking._embedded.getRealm("file");
        assertEquals(2, lockOut.getFailureCount());
        assertEquals(60, lockOut.getLockOutTime());
        assertEquals(root.resolve("keys").toString(), ((BESUserDatabaseRealm) lockOut.getNestedRealms()[0]).getPathname());
    }

    @Test
    void realmWithoutItsCredentialHandlerIsNotUsed() {
        CloudWebContainer container = build("<security-service default-realm=\"memory\"><auth-realm name=\"memory\""
                + " class-name=\"" + MemoryRealm.class.getName() + "\" pathname=\"" + root.resolve("users.xml") + "\"/>"
                + "</security-service>");
        assertNull(container._embedded.getRealm("memory"));
    }
}
