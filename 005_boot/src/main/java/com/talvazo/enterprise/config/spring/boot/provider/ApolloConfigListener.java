/*
 * Turns Apollo change notifications into Spring application events. Apollo calls onChange with a
 * ConfigChangeEvent, and the listener rebuilds the new values as properties text. It then
 * publishes Apollo's own ApolloConfigChangeEvent and a Spring Cloud EnvironmentChangeEvent for the
 * changed keys. Only when auto update is on and the event's namespace matches the configured one
 * does it also publish the framework's own ConfigChangeEvent carrying that text.
 */
package com.talvazo.enterprise.config.spring.boot.provider;

import com.talvazo.enterprise.config.spring.boot.util.StringUtils;
import com.ctrip.framework.apollo.ConfigChangeListener;
import com.ctrip.framework.apollo.model.ConfigChange;
import com.ctrip.framework.apollo.model.ConfigChangeEvent;
import com.ctrip.framework.apollo.spring.events.ApolloConfigChangeEvent;

import java.util.logging.Logger;

import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationContext;

/**
 * Publishes Apollo configuration changes to the application context.
 */
public class ApolloConfigListener implements ConfigChangeListener {
    private static final Logger logger = Logger.getLogger(ApolloConfigListener.class.getName());

    /**
     * Context that every event is published to; the constructor sets it once.
     */
    ApplicationContext applicationContext;

    private String besNamespace;
    private Boolean besAutoUpdate;
    public ApolloConfigListener(String besNamespace, Boolean besAutoUpdate, ApplicationContext applicationContext){
        this.besNamespace = besNamespace;
        this.besAutoUpdate = besAutoUpdate;
        this.applicationContext = applicationContext;
        logger.info("Init apollo config listener for listen,besNamespace:" + besNamespace + ",besAutoUpdate:" + besAutoUpdate);
    }

    @Override
    public void onChange(ConfigChangeEvent changeEvent) {
        // Collects every changed key as a key=value line in properties text form; a deleted key (no
        // new value) is left out, so that it falls back to the other sources.
        StringBuilder configInfo = new StringBuilder();
        for (String key : changeEvent.changedKeys()) {
            ConfigChange change = changeEvent.getChange(key);
            logger.info("Found change :" + change.toString());
            if (change.getNewValue() != null)
                configInfo.append(change.getPropertyName()).append("=").append(change.getNewValue()).append("\n");
        }
        // Both events here are published for every change, whatever the namespace or auto-update
        // setting, and the EnvironmentChangeEvent also lists deleted keys that the text above
        // leaves out.
        applicationContext.publishEvent(new ApolloConfigChangeEvent(changeEvent));
        applicationContext.publishEvent(new EnvironmentChangeEvent(changeEvent.changedKeys()));

        // The namespace test is a substring match, so a configured "app" matches both "app" and
        // "app.yml".
        if (besAutoUpdate && !StringUtils.isEmpty(besNamespace) && changeEvent.getNamespace().contains(besNamespace)){
            applicationContext.publishEvent(new com.talvazo.enterprise.config.spring.boot.event.ConfigChangeEvent(this,
                    configInfo.toString(), "properties"));
        }
    }
}
