/*
 * Holds the Apollo client settings for the framework's provider lookup but supplies no
 * configuration text itself. It copies each client property whose key starts with "apollo.",
 * reports the "apollo.meta" value as its identifier, returns empty text and extension, and reports
 * that no reload is needed.
 */
package com.talvazo.enterprise.config.spring.boot.provider;

import com.talvazo.enterprise.config.spring.boot.exception.ConfigProviderException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ApolloConfigProvider implements ConfigProvider {

    private Properties properties;

    public ApolloConfigProvider(ConfigProviderFactory providerFactory)
            throws ConfigProviderException {
        HashMap<String, String> clientProperties = providerFactory.getClientProperties();

        properties = new Properties();
        if (clientProperties != null) {
            for (Map.Entry<String, String> entry : clientProperties.entrySet()) {
                String key = entry.getKey();
                // The full key is kept, prefix included, so getIdentifier reads "apollo.meta"
                // exactly as written.
                if (key.startsWith("apollo.")) {
                    properties.setProperty(key, entry.getValue());
                }
            }
        }
    }

    @Override
    public String getFileExtension() {
        return "";
    }

    @Override
    public String getIdentifier() {
        return properties.get("apollo.meta").toString();
    }

    @Override
    public String getConfigText() {
        return "";
    }

    @Override
    public boolean isNeedReload() {
        return false;
    }
}
