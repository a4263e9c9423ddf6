package com.talvazo.enterprise.config.spring.boot.provider;

import com.talvazo.enterprise.config.spring.boot.exception.ConfigProviderException;

/**
 * The extension point for loading custom text configuration.
 *
 * Users should install a CONFIG_PROVIDER_CLASS environment variable
 * that expresses the fully resolved class name of the ConfigProvider 
 * implementation to be used when the Framework starts up.
 */
public interface ConfigProvider {
    /**
     * The file extensions from specified configuration file.
     */
    String getFileExtension();

    /**
     * Get the unique label of a certain provider.
     */
    String getIdentifier();

    /**
     * Return the text content of the configuration file.
     */
    String getConfigText() throws ConfigProviderException;

    /**
     * Whether to reload the configuration, if false configuration information will not be flushed to the container.
     */
    default boolean isNeedReload() {
        // Providers that return false keep their configuration from being flushed to the
        // container.
        return true;
    }
}
