package com.talvazo.enterprise.appserver.common.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one RoleMapper per web module, keyed by the module's naming context name.
 */
public class RoleMapperFactory {

    private static final RoleMapperFactory INSTANCE = new RoleMapperFactory();

    private final Map<String, RoleMapper> roleMappers = new ConcurrentHashMap<>();

    public static RoleMapperFactory getInstance() {
        return INSTANCE;
    }

    public RoleMapper getRoleMapper(String contextName) {
        return roleMappers.computeIfAbsent(contextName, RoleMapper::new);
    }
}
