// Stands in for the forked web tier's bes-web.xml descriptor class: a role and the principals and groups mapped to it.
package com.talvazo.enterprise.web.util.descriptor.besweb;

import java.util.ArrayList;
import java.util.List;

public class SecurityRoleMapping {

    private String roleName;

    private final List<String> principalNames = new ArrayList<>();

    private final List<String> groupNames = new ArrayList<>();

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public List<String> getPrincipalNames() {
        return principalNames;
    }

    public void addPrincipalName(String principalName) {
        principalNames.add(principalName);
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    public void addGroupName(String groupName) {
        groupNames.add(groupName);
    }
}
