// Stands in for the fork's service: org.apache.catalina.core.StandardService plus a registry of the
// realms loaded from security-service, looked up by auth-realm name.
package com.talvazo.enterprise.webtier.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.catalina.Realm;
import org.apache.catalina.core.StandardService;

public class BESDefaultService extends StandardService {

    private final Map<String, Realm> loadedRealms = new ConcurrentHashMap<>();

    /**
     * Returns the realm loaded under this name, or null when the name is null or unknown.
     */
    public Realm getRealm(String name) {
        return name == null ? null : loadedRealms.get(name);
    }

    /**
     * A realm that failed to load (null) is not registered.
     */
    public void putIntoLoadedRealms(String name, Realm realm) {
        if (name != null && realm != null) {
            loadedRealms.put(name, realm);
        }
    }
}
