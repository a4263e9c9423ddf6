/*
 * Keeps two role-keyed maps, one of principal names and one of group names. Each value is a
 * concurrent set created on the first add, so repeated adds for a role accumulate and concurrent
 * adds do not lose entries.
 */
package com.talvazo.enterprise.appserver.common.security;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The principals and groups mapped to each security role of one web module.
 */
public class RoleMapper {

    private final String name;

    private final Map<String, Set<String>> principals = new ConcurrentHashMap<>();

    private final Map<String, Set<String>> groups = new ConcurrentHashMap<>();

    public RoleMapper(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addPrincipals(String roleName, Set<String> principalNames) {
        principals.computeIfAbsent(roleName, k -> ConcurrentHashMap.newKeySet()).addAll(principalNames);
    }

    public void addGroups(String roleName, Set<String> groupNames) {
        groups.computeIfAbsent(roleName, k -> ConcurrentHashMap.newKeySet()).addAll(groupNames);
    }

    /**
     * An unknown role gives an empty set. A known role gives a read-only view, so later adds to
     * that role show through it.
     */
    public Set<String> getPrincipals(String roleName) {
        return Collections.unmodifiableSet(principals.getOrDefault(roleName, Collections.emptySet()));
    }

    public Set<String> getGroups(String roleName) {
        return Collections.unmodifiableSet(groups.getOrDefault(roleName, Collections.emptySet()));
    }
}
