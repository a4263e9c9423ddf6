package com.talvazo.enterprise.config.provider;

/**
 * Source of the server configuration text. The class is named by the PROVIDER_CLASS key, read
 * from the properties file named by the PROVIDER_PROP_FILE system property and from system
 * properties starting with PROVIDER_PREFIX; the factory passes all those entries to a public Map
 * constructor when the class has one.
 */
public interface ConfigProvider {

    String PROVIDER_PREFIX = "com.talvazo.enterprise.config.provider.";

    String PROVIDER_CLASS = PROVIDER_PREFIX + "class";

    String PROVIDER_PROP_FILE = "com.talvazo.enterprise.config.providerPropertiesFile";

    /**
     * Where the configuration comes from, for messages.
     */
    String getIdentifier();

    /**
     * The configuration text, or null when there is none.
     */
    String getConfigText() throws ConfigProviderException;
}
