/*
 * Reacts to a rebuilt configuration by rebuilding the embedded server's connector and replacing
 * JDBC naming resources. Old names are removed from the server's global naming resources when
 * present; these are the primary JDBC entry and each jdbcx entry. New names are only logged, and
 * the factory's customizeJdbcResource then works on those same naming resources.
 */
package com.talvazo.enterprise.config.spring.boot.listener;

import com.talvazo.enterprise.config.spring.boot.event.ConfigResourceChangeEvent;
import com.talvazo.enterprise.springboot.autoconfigure.BesJdbcResource;
import com.talvazo.enterprise.springboot.embedded.BesServletWebServerFactory;
import com.talvazo.enterprise.web.Embedded;
import org.apache.catalina.deploy.NamingResourcesImpl;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.context.ApplicationListener;

/**
 * ConfigResourceChangeListener
 */
public class ConfigResourceChangeListener implements
        ApplicationListener<ConfigResourceChangeEvent> {

    private static final Logger _logger = Logger.getLogger(ConfigChangeListener.class.getName());

    /** {@inheritDoc} */
    @Override
    public void onApplicationEvent(ConfigResourceChangeEvent event) {
        BesServletWebServerFactory webServerFactory = event.getWebServerFactory();
        Embedded bes = event.getBes();
        // update bes connector
        try {
            // A connector failure is logged and does not stop the datasource update below.
            webServerFactory.rebuildConnector(bes);
        } catch (Exception e) {
            _logger.log(Level.SEVERE, "Failed to rebuild connector!", e);
        }

        // update datasource
        String oldResourceName = event.getOldResource().getBes().getJdbc().getName();
        // Exceptions from here on are not caught in this method and propagate to the event
        // publisher.
        NamingResourcesImpl globalNamingResources = bes.getServer().getGlobalNamingResources();

        // A name that is absent from the naming resources is skipped, so a resource that was never
        // registered causes no removal.
        if (oldResourceName != null && globalNamingResources.findResource(oldResourceName) != null) {
            _logger.info(String.format("Destroying jdbc resource [\"%s\"]", oldResourceName));
            globalNamingResources.removeResource(oldResourceName);
        }
        String newResourceName = event.getNewResource().getBes().getJdbc().getName();
        if (newResourceName != null) {
            _logger.info(String.format("Initializing jdbc resource [\"%s\"]", newResourceName));
        }
        List<BesJdbcResource> oldJdbcResources = event.getOldResource().getBes().getJdbcx();
        for (BesJdbcResource jdbcResource : oldJdbcResources) {
            String oldName = jdbcResource.getName();
            if (oldName != null && globalNamingResources.findResource(oldName) != null) {
                _logger.info(String.format("Destroying jdbc resource [\"%s\"]", oldName));
                globalNamingResources.removeResource(oldName);
            }
        }
        List<BesJdbcResource> newJdbcResources = event.getNewResource().getBes().getJdbcx();
        for (BesJdbcResource jdbcResource : newJdbcResources) {
            _logger.info(String.format("Initializing jdbc resource [\"%s\"]", jdbcResource.getName()));
        }
        // This runs after all old names are removed, so it receives naming resources without the
        // previous JDBC entries.
        webServerFactory.customizeJdbcResource(globalNamingResources);
    }
}
