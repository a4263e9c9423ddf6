/*
 * At context initialization, takes configuration text from a remote provider and puts it first
 * among the property sources, before beans are created. A provider class name read from the
 * existing property sources selects the provider. When no name is found, local configuration is
 * used unchanged. The text is parsed as YAML or as properties according to the provider's file
 * extension. Any failure during loading is rethrown as a RuntimeException, which aborts context
 * startup.
 */
package com.talvazo.enterprise.config.spring.boot.listener;

import com.talvazo.enterprise.config.spring.boot.exception.ConfigProviderException;
import com.talvazo.enterprise.config.spring.boot.provider.ConfigProvider;
import com.talvazo.enterprise.config.spring.boot.provider.ConfigProviderFactory;
import com.talvazo.enterprise.config.spring.boot.util.Constants;
import com.talvazo.enterprise.config.spring.boot.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.env.PropertiesPropertySourceLoader;
import org.springframework.boot.env.PropertySourceLoader;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.InputStreamResource;

/**
 * RemoteConfigContextInitializer
 */
@Configuration
public class RemoteConfigContextInitializer implements ApplicationContextInitializer {

    private static final Log logger =
            LogFactory.getLog(RemoteConfigContextInitializer.class);

    /**
     * This name differs from the listener's "changeConfig-" names, so a runtime change never
     * removes this source; because both are added first, a later change takes precedence over it.
     */
    private static final String EXTERNAL_CONFIG_NAME = "externalConfig";

    /** {@inheritDoc} */
    @Override
    public void initialize(ConfigurableApplicationContext configurableApplicationContext) {
        MutablePropertySources mutablePropertySources =
                configurableApplicationContext.getEnvironment().getPropertySources();

        // load remote config provider
        ConfigProviderFactory providerFactory = new ConfigProviderFactory(mutablePropertySources);
        // The factory reads this name from the same property sources that receive the remote
        // configuration.
        String providerClass = providerFactory.getProviderName();
        if (providerClass == null) {
            logger.info(String.format(
                    "Missing property: %s, local configuration file will be used!",
                    "server.bes.spring.boot.config-provider.class"));
            return;
        }

        // init remote config provider instance and load config content
        try {
            ConfigProvider provider = providerFactory.loadConfigProvider();

            // The loader is chosen by exact list membership against Constants.YML_FILE_EXTENSIONS;
            // if the provider reports it needs no reload, the method returns and adds nothing.
            PropertySourceLoader propertySourceLoader;
            if (Arrays.asList(Constants.YML_FILE_EXTENSIONS).contains(provider.getFileExtension())) {
                propertySourceLoader = new YamlPropertySourceLoader();
            } else {
                propertySourceLoader = new PropertiesPropertySourceLoader();
            }

            // remote config provider is not need to reload
            if (!provider.isNeedReload()) return;

            // Text that StringUtils.isEmpty rejects raises ConfigProviderException, which is
            // wrapped below.
            String configText = provider.getConfigText();
            if (StringUtils.isEmpty(configText)) {
                throw new ConfigProviderException("Remote configuration file is empty!");
            }
            logger.info("Loading configuration from: " + provider.getIdentifier() + ".");

            // The bytes come from the platform default charset, the same as in the runtime change
            // listener.
            List<PropertySource<?>> propertySources = propertySourceLoader.load(EXTERNAL_CONFIG_NAME,
                new InputStreamResource(new ByteArrayInputStream(configText.getBytes())));

            if (propertySources == null || propertySources.isEmpty()) {
                throw new ConfigProviderException("Failure to parse configuration from: "
                    + provider.getIdentifier() + "!");
            }

            // Only the first parsed source is added; any further documents are ignored.
            PropertySource<?> propertySource = propertySources.get(0);
            if (propertySource != null)
                mutablePropertySources.addFirst(propertySource);
        } catch (Exception e) {
            // The provider exception ends up as the cause, so the specific reason stays visible in
            // the startup failure.
            throw new RuntimeException("Failure to load configuration content!", e);
        }

    }
}
