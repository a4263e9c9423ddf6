/*
 * Hooks Apollo namespaces into the Spring environment once this bean's dependencies are injected.
 * The post-construct method collects the bootstrap namespaces plus an optional extra namespace. It
 * makes sure each namespace's Apollo property source is in the "ApolloPropertySources" composite.
 * It then registers one shared ApolloConfigListener on every namespace's Config, so changes from
 * any namespace reach the same listener.
 */
package com.talvazo.enterprise.config.spring.boot.autoconfigure;

import com.talvazo.enterprise.config.spring.boot.provider.ApolloConfigListener;
import com.talvazo.enterprise.config.spring.boot.util.StringUtils;
import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigService;
import com.ctrip.framework.apollo.spring.annotation.EnableApolloConfig;
import com.ctrip.framework.apollo.spring.config.ConfigPropertySource;
import com.ctrip.framework.apollo.spring.config.ConfigPropertySourceFactory;
import com.ctrip.framework.apollo.spring.util.SpringInjector;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;

/**
 * ApolloConfiguration
 */
@EnableApolloConfig
public class ApolloConfiguration {

    @Autowired
    Environment environment;

    @Autowired
    ApplicationContext applicationContext;

    private static final Log logger = LogFactory.getLog(ApolloConfiguration.class);

    /**
     * Obtained from Apollo's SpringInjector rather than by Spring autowiring; it wraps each
     * namespace's Config as a property source.
     */
    private final ConfigPropertySourceFactory configPropertySourceFactory =
            SpringInjector.getInstance(ConfigPropertySourceFactory.class);

    /**
     * <p>apolloConfigListener.</p>
     */
    @PostConstruct
    public void apolloConfigListener() {
        String bootNamespace = environment.getProperty("apollo.bootstrap.namespaces", "application");
        // The names are split on commas without trimming, and the set drops repeats; for example,
        // "application,db,application" plus an extra namespace "bes" gives {application, db, bes}.
        Set<String> allNameSpaces = new HashSet<>(Arrays.asList(bootNamespace.split(",")));
        String besNamespace = environment.getProperty("apollo.bes.namespace");
        if (!StringUtils.isEmpty(besNamespace)) {
            allNameSpaces.add(besNamespace);
        }
        // Defaults to false when the property is unset, and is handed to the listener together
        // with the extra namespace, which may be null.
        Boolean besAutoUpdate = environment.getProperty("apollo.bes.autoUpdate", Boolean.class, false);
        ApolloConfigListener apolloConfigListener =
                new ApolloConfigListener(besNamespace, besAutoUpdate, applicationContext);
        // The cast requires the injected Environment to be configurable, and the lookup returns
        // null when no source by that name is registered.
        MutablePropertySources propertySources = ((ConfigurableEnvironment) environment).getPropertySources();
        CompositePropertySource composite =
                (CompositePropertySource) propertySources.get("ApolloPropertySources");

        logger.info("All namespaces contains: " + allNameSpaces);
        allNameSpaces.forEach(namespace -> {
            Config config = ConfigService.getConfig(namespace);
            ConfigPropertySource configPropertySource =
                    configPropertySourceFactory.getConfigPropertySource(namespace, config);
            // The contains check stops a namespace already in the composite from being added
            // twice. With no composite, sources are skipped, but the listener is still registered
            // below.
            if (composite != null && configPropertySource != null
                    && !composite.getPropertySources().contains(configPropertySource)) {
                composite.addPropertySource(configPropertySource);
            }
            config.addChangeListener(apolloConfigListener);
        });
    }
}
