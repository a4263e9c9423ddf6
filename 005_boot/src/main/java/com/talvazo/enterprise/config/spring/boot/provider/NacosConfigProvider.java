/*
 * Builds Nacos client settings from the application's spring.cloud.* client properties and from
 * environment variables, then fetches configuration text from a Nacos config service. The
 * constructor does all setup in a fixed order: copy properties, derive the data id, let
 * environment variables override, then create the service and register a listener. getConfigText
 * later reads the same properties and service. If creating the service fails, the error is only
 * logged, and it shows up when getConfigText throws ConfigProviderException.
 */
package com.talvazo.enterprise.config.spring.boot.provider;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.talvazo.enterprise.config.spring.boot.exception.ConfigProviderException;
import com.talvazo.enterprise.config.spring.boot.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Config provider that loads the configuration text from a Nacos config service.
 */
public class NacosConfigProvider implements ConfigProvider {
    private static final Logger logger = Logger.getLogger(NacosConfigProvider.class.getName());

    private static final String SEP = "-";
    private static final String DOT = ".";
    private static final String NACOS_SERVER_ADDR = "NACOS_SERVER_ADDR";
    private static final String NACOS_DATA_ID = "NACOS_DATA_ID";
    private static final String NACOS_GROUP = "NACOS_GROUP";
    private static final String NACOS_NAMESPACE = "NACOS_NAMESPACE";
    private static final String NACOS_USERNAME = "NACOS_USERNAME";
    private static final String NACOS_PASSWORD = "NACOS_PASSWORD";

    /**
     * Nacos client settings under short names such as serverAddr, group, dataId and fileExtension,
     * shared by the constructor, the environment override and all three getters.
     */
    private Properties properties;

    private ConfigService configService = null;

    private String dataId = "";

    public NacosConfigProvider(ConfigProviderFactory providerFactory)
            throws ConfigProviderException {
            HashMap<String, String> clientProperties = providerFactory.getClientProperties();

            this.properties = new Properties();
            // Only the camel-cased last dot segment of each spring.cloud. key is kept, so two keys
            // ending in the same segment map to one property, and whichever the HashMap iterates
            // later wins.
            for (Map.Entry<String, String> entry : clientProperties.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("spring.cloud.")) {
                    String lastName = StringUtils.getLastName(key, DOT);
                    properties.setProperty(StringUtils.getCamelName(lastName), entry.getValue());
                }
            }

            this.dataId = "";
            // [prefix]-[profile].[suffix]
            String prefix = clientProperties.get("spring.cloud.nacos.config.prefix");
            String applicationName = clientProperties.get("spring.application.name");
            if (!StringUtils.isEmpty(prefix)) {
                this.dataId += prefix;
            } else if (!StringUtils.isEmpty(applicationName)) {
                this.dataId += applicationName;
            }

            String profiles = clientProperties.get("spring.profiles.active");
            if (!StringUtils.isEmpty(profiles)) {
                // The separator is added only after a non-empty head, so profile dev alone gives
                // dev, while application shop, profile dev and extension yaml give shop-dev.yaml.
                this.dataId += (StringUtils.isEmpty(this.dataId) ? "" : SEP) + profiles;
            }
            String fileExtension = clientProperties.get("spring.cloud.nacos.config.file-extension");
            if (!StringUtils.isEmpty(fileExtension)) {
                this.dataId += DOT + fileExtension;
            }
            // Throws only when prefix, application name, profile and extension are all empty; an
            // extension alone still yields a non-empty id such as .yaml.
            if(StringUtils.isEmpty(this.dataId)){
                throw new ConfigProviderException("Failure to configure nacos client!");
            }
            // Stored before the environment is read so that NACOS_DATA_ID, when set, replaces the
            // derived id.
            properties.put("dataId", this.dataId);

            // Checks whether environment variables are set
            loadPropertiesFromEnv();

            // Obtain the nacos configuration content
            try {
                // Runs after the environment overrides, so variables such as NACOS_SERVER_ADDR win
                // over client properties; if creation throws, configService stays null.
                configService = NacosFactory.createConfigService(this.properties);
                // The listener receives the same extension the start parsed with.
                configService.addListener(properties.getProperty("dataId"), properties.getProperty("group"), new NacosServerConfigListener(getFileExtension()));
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Failed to initialize nacos config service!", e);
            }
    }

    /**
     * Each variable that is set overwrites the matching property, and unset ones leave client
     * values in place.
     */
    private void loadPropertiesFromEnv() {
        // Checks whether environment variables are set
        if (System.getenv(NACOS_SERVER_ADDR) != null) {
            properties.put("serverAddr", System.getenv(NACOS_SERVER_ADDR));
        }
        if (System.getenv(NACOS_DATA_ID) != null) {
            properties.put("dataId", System.getenv(NACOS_DATA_ID));
        }
        if (System.getenv(NACOS_GROUP) != null) {
            properties.put("group", System.getenv(NACOS_GROUP));
        }
        if (System.getenv(NACOS_NAMESPACE) != null) {
            properties.put("namespace", System.getenv(NACOS_NAMESPACE));
        }
        if (System.getenv(NACOS_USERNAME) != null) {
            properties.put("username", System.getenv(NACOS_USERNAME));
        }
        if (System.getenv(NACOS_PASSWORD) != null) {
            properties.put("password", System.getenv(NACOS_PASSWORD));
        }
    }

    @Override
    public String getFileExtension() {
        // String.valueOf turns a missing fileExtension into the text "null" rather than a null
        // reference.
        return String.valueOf(this.properties.get("fileExtension"));
    }

    @Override
    public String getIdentifier() {
        return "nacos://" + this.properties.get("serverAddr");
    }

    @Override
    public String getConfigText() throws ConfigProviderException {
        try {
            // The timeout property must parse as a long; Nacos reads it as milliseconds, and a
            // missing value waits 3000 ms.
            return configService.getConfig(this.properties.getProperty("dataId"), this.properties.getProperty("group"), Long.parseLong(this.properties.getProperty("timeout", "3000")));
        } catch (Throwable ex) {
            // Every failure is wrapped with this provider's identifier, including the
            // NullPointerException raised when setup left configService null.
            throw new ConfigProviderException("Failure to load config content from: " + this.getIdentifier() + "!", ex);
        }
    }
}
