/*
 * Gathers the client settings the framework knows about from Spring's property sources, then uses
 * them together with an environment variable to choose and build the ConfigProvider. The
 * constructor fills the map once, and providers read it through getClientProperties, which hands
 * out the factory's own map rather than a copy. loadConfigProvider resolves the class name with
 * getProviderName and instantiates it by reflection.
 */
package com.talvazo.enterprise.config.spring.boot.provider;

import com.talvazo.enterprise.config.spring.boot.exception.ConfigProviderException;
import com.talvazo.enterprise.config.spring.boot.util.Constants;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.util.StringUtils;

/**
 * Factory to load config provider 
 */
public class ConfigProviderFactory {

    private final HashMap<String, String> CLIENT_PROPERTIES = new HashMap<>();

    /**
     * Leaves the client map empty, so only the CONFIG_PROVIDER_CLASS environment variable can name
     * a provider.
     */
    public ConfigProviderFactory() {
        super();
    }

    public ConfigProviderFactory(MutablePropertySources mutablePropertySources) {
        // Sources are visited in the collection's precedence order, and a key that is already
        // taken is never overwritten, so the first source holding a non-null value wins.
        Iterator<PropertySource<?>> iterator = mutablePropertySources.iterator();
        while (iterator.hasNext()) {
            PropertySource<?> next = iterator.next();
            // Only keys listed in Constants.CLIENT_PROPERTIES_KEYS are collected, and each value
            // is stored as its String.valueOf text.
            for (String propertiesKey : Constants.CLIENT_PROPERTIES_KEYS) {
                if (next.getProperty(propertiesKey) != null && !CLIENT_PROPERTIES.containsKey(propertiesKey)) {
                    CLIENT_PROPERTIES.put(propertiesKey, String.valueOf(next.getProperty(propertiesKey)));
                }
            }
        }
    }

    /**
     * Gets client properties.
     */
    public HashMap<String, String> getClientProperties() {
        return CLIENT_PROPERTIES;
    }

    /**
     * Get the configured configprovider class name.
     */
    public String getProviderName() {

        /* Check the CONFIG_PROVIDER_CLASS environment variable */
        String providerNameEnv = System.getenv("CONFIG_PROVIDER_CLASS");
        // An empty variable counts as unset, so the collected property below is consulted next.
        if (!StringUtils.isEmpty(providerNameEnv))
            return providerNameEnv;

        /* Check the collected client properties */
        String providerName = CLIENT_PROPERTIES.get("server.bes.spring.boot.config-provider.class");
        if (!StringUtils.isEmpty(providerName))
            return providerName;

        return null;
    }

    /**
     * Load customized config provider and instantiate it.
     */
    public ConfigProvider loadConfigProvider() throws ConfigProviderException {
        String configProviderClass = getProviderName();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Class providerClass = loader.loadClass(configProviderClass);
            ConfigProvider configProvider = null;

            /* Prefer a constructor taking this factory, else fall back to the no-arg one */
            try {
                // If this constructor throws, reflection wraps the cause in an
                // InvocationTargetException, which the outer catch wraps again in
                // ConfigProviderException.
                Constructor constructor = providerClass.getConstructor(ConfigProviderFactory.class);
                configProvider = (ConfigProvider) constructor.newInstance(this);
            } catch(NoSuchMethodException nmEx) {
                configProvider = (ConfigProvider) providerClass.newInstance();
            }
            return configProvider;
        } catch (Throwable ex) {
            // Every Throwable raised while loading or building the class is reported under this
            // message, which includes the class name.
            String errMsg = String.format("Could not instantiate config provider %s!", configProviderClass);
            throw new ConfigProviderException(errMsg, ex);
        }
    }
}
