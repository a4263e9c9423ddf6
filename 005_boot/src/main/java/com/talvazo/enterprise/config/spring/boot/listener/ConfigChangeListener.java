/*
 * Applies a configuration change at runtime. It parses the event's text into a property source and
 * puts that source ahead of every other one in the Spring environment. It then recreates the
 * BesProperties singleton and reapplies customizers to the existing servlet web server factory.
 * Finally it publishes a ConfigResourceChangeEvent that carries the factory, the embedded server
 * and the old and new properties. The application context comes from ApplicationContextHolder, so
 * that holder must be filled before any change event arrives. A static counter names each injected
 * source, so the next change can remove the previous one. A parse failure stops the work before
 * any bean is touched.
 */
package com.talvazo.enterprise.config.spring.boot.listener;

import com.talvazo.enterprise.config.spring.boot.event.ConfigChangeEvent;
import com.talvazo.enterprise.config.spring.boot.event.ConfigResourceChangeEvent;
import com.talvazo.enterprise.config.spring.boot.util.ApplicationContextHolder;
import com.talvazo.enterprise.springboot.autoconfigure.BesProperties;
import com.talvazo.enterprise.springboot.embedded.BesServletWebServerFactory;
import com.talvazo.enterprise.springboot.embedded.BesWebServer;
import com.talvazo.enterprise.web.Embedded;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.env.PropertiesPropertySourceLoader;
import org.springframework.boot.env.PropertySourceLoader;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.boot.util.LambdaSafe;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.context.AnnotationConfigServletWebServerApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.InputStreamResource;

/**
 * ConfigChangeListener
 */
public class ConfigChangeListener implements
        ApplicationListener<ConfigChangeEvent> {

    private static final Logger _logger = Logger.getLogger(ConfigChangeListener.class.getName());

    /**
     * Matching is exact and case-sensitive through List.contains, so "YML" or "properties" both go
     * to the properties loader.
     */
    private static final String[] YML_FILE_EXTENSIONS = { "yml", "yaml" };

    /**
     * The singleton under this name is destroyed and then fetched again, so the bean factory
     * creates it anew after the property sources have changed.
     */
    private static final String BES_PROPERTIES_BEAN_NAME = "server-com.talvazo.enterprise.springboot.autoconfigure.BesProperties";
    /**
     * Customizer classes whose names start with this prefix are recreated as beans, and all other
     * customizers are reused as they are.
     */
    private static final String PACKAGE_NAME = "com.talvazo.enterprise.springboot.autoconfigure";

    private static final String CHANGE_CONFIG_NAME_PREFIX = "changeConfig-";
    /**
     * Static, so it is shared by every instance; its value names the source now in the
     * environment, and at 0 removing "changeConfig-0" finds nothing.
     */
    private static final AtomicInteger CONFIG_VERSION = new AtomicInteger(0);

    /** {@inheritDoc} */
    @Override
    public void onApplicationEvent(ConfigChangeEvent event) {

        ConfigurableApplicationContext context = ApplicationContextHolder.getContext();

        String configContent = event.getConfigContent();
        String fileExtension = event.getFileExtension();

        // Only null is rejected; an empty string gets through and is handed to the loader.
        if (configContent == null || fileExtension == null) {
            _logger.log(
                    Level.SEVERE,
                    "The configuration file or file extension cannot be empty!");
            return;
        }

        // 1. update propertySources of spring env
        try {
            // The environment is updated first, and a failure returns here so that beans are never
            // rebuilt against the unchanged configuration.
            updateEnvPropertiesDataSource(context, configContent, fileExtension);
        } catch (Exception ignore) {
            _logger.log(Level.SEVERE, "Failed to update env properties data source", ignore);
            return;
        }

        // 2. refresh bean
        try {
            DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) context.getBeanFactory();

            // rebuild BesProperties
            BesProperties oldBesProperties = null;
            // The old instance is captured before it is destroyed so the published event can carry
            // both versions; if the bean was absent, the old value in the event is null.
            if (beanFactory.containsBean(BES_PROPERTIES_BEAN_NAME)) {
                oldBesProperties = beanFactory.getBean(BesProperties.class);
                beanFactory.destroySingleton(BES_PROPERTIES_BEAN_NAME);
            }
            BesProperties newBesProperties = beanFactory.getBean(BES_PROPERTIES_BEAN_NAME, BesProperties.class);

            // Rebuild BesServletWebServerFactory
            BesWebServer webServer =
                    (BesWebServer) ((AnnotationConfigServletWebServerApplicationContext) context).getWebServer();
            // Both casts assume a servlet web context running a BesWebServer; a ClassCastException
            // is caught by the Throwable handler below and only logged.
            Embedded bes = webServer.getBes();

            BesServletWebServerFactory webServerFactory =
                    beanFactory.getBean(BesServletWebServerFactory.class);
            // Customizers are reapplied to the existing factory instance; no new factory bean is
            // created.
            updateWebServerFactory(beanFactory, webServerFactory);

            ConfigResourceChangeEvent configResourceChangeEvent =
                new ConfigResourceChangeEvent(this, webServerFactory,
                        bes, oldBesProperties, newBesProperties);
            context.publishEvent(configResourceChangeEvent);
        } catch (Throwable e) {
            // At this point the environment and the counter have already changed, and neither is
            // rolled back when the bean rebuild fails.
            _logger.log(Level.SEVERE, "Fail to update config content!", e);
        }
    }

    /**
     * Parses the text under the next versioned name, removes the previously injected source and
     * adds the new one first; any exception leaves both the environment and the counter as they
     * were.
     */
    private void updateEnvPropertiesDataSource(ConfigurableApplicationContext context,
                                               String configContent,
                                               String fileExtension) throws Exception {
        PropertySourceLoader propertySourceLoader;
        if (Arrays.asList(YML_FILE_EXTENSIONS).contains(fileExtension)) {
            propertySourceLoader = new YamlPropertySourceLoader();
        } else {
            propertySourceLoader = new PropertiesPropertySourceLoader();
        }

        // Example: with the counter at 2, the old name is "changeConfig-2" and the new one
        // "changeConfig-3". The counter advances only once parsing has succeeded.
        int version = CONFIG_VERSION.get();
        String oldConfigSourceName = CHANGE_CONFIG_NAME_PREFIX + version;
        String newConfigSourceName = CHANGE_CONFIG_NAME_PREFIX + (version + 1);
        // getBytes uses the platform default charset, so non-ASCII content depends on the JVM's
        // encoding.
        List<PropertySource<?>> load = propertySourceLoader.load(newConfigSourceName,
                new InputStreamResource(new ByteArrayInputStream(configContent.getBytes())));

        if (load == null || load.isEmpty()) {
            throw new IllegalStateException("Failed to parsing configuration content");
        }
        CONFIG_VERSION.set(version + 1);
        MutablePropertySources mutablePropertySources = context.getEnvironment().getPropertySources();
        mutablePropertySources.remove(oldConfigSourceName);
        // Only the first parsed source is used, so with a multi-document YAML file the later
        // documents are dropped; addFirst gives it precedence over every other source.
        mutablePropertySources.addFirst(load.get(0));
    }

    /**
     * Clears the resource customizers the factory holds, then runs every singleton
     * WebServerFactoryCustomizer against it again, rebuilding the ones from the auto-configuration
     * package first.
     */
    private void updateWebServerFactory(DefaultListableBeanFactory beanFactory,
                                        BesServletWebServerFactory webServerFactory) {
        // clean up previous customizer resources
        webServerFactory.clearResourceCustomizers();

        Collection<WebServerFactoryCustomizer> factoryCustomizers =
                beanFactory.getBeansOfType(WebServerFactoryCustomizer.class, false, false).values();
        for (WebServerFactoryCustomizer customizer : factoryCustomizers) {
            Class<? extends WebServerFactoryCustomizer> customizerClass = customizer.getClass();
            String className = customizerClass.getName();
            // recreate the customizers of the bes auto-configuration package
            if (className.startsWith(PACKAGE_NAME)) {
                String[] beanNamesForType = beanFactory.getBeanNamesForType(customizerClass);
                if (beanNamesForType.length > 0) {
                    // Only the first bean name for the class is destroyed; getBean by class then
                    // creates the replacement.
                    beanFactory.destroySingleton(beanNamesForType[0]);
                    customizer = beanFactory.getBean(customizerClass);
                }
            }
            // Every customizer, whether rebuilt or reused, is applied to the factory if it takes
            // that factory type, as at start.
            LambdaSafe.callback(WebServerFactoryCustomizer.class, customizer, webServerFactory)
                    .invoke(c -> c.customize(webServerFactory));
        }
    }
}
