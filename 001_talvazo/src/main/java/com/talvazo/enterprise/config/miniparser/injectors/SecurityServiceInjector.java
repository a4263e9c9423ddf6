/*
 * Adds a default auth-realm named "file" under security-service after its children are parsed,
 * unless a realm with that name is already configured.
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityServiceInjector extends MultipleElementsInjector {

    @Override
    public String supportNavigatorPath() {
        return "server/security-service";
    }

    @Override
    protected String getTagName() {
        return "auth-realm";
    }

    @Override
    protected String getUniqueAttributeName() {
        return "name";
    }

    @Override
    protected List<Map<String, String>> getAttributes() {
        // The list holds a single entry; class-name and pathname are stored as literal strings,
        // and pathname keeps its ${...} placeholder unresolved.
        List<Map<String, String>> authRealmList = new ArrayList<>();
        Map<String, String> defaultAuthRealm = new HashMap<>();
        defaultAuthRealm.put("name", "file");
        defaultAuthRealm.put("class-name", "com.talvazo.enterprise.webtier.realm.BESUserDatabaseRealm");
        defaultAuthRealm.put("pathname", "${com.talvazo.instanceRoot}/conf/security/keyfile");
        authRealmList.add(defaultAuthRealm);
        return authRealmList;
    }
}
