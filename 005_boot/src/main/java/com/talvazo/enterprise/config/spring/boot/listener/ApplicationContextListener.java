/*
 * Stores the started context in ApplicationContextHolder. ConfigChangeListener reads the context
 * back from there, so config-change handling depends on this event having fired first.
 */
package com.talvazo.enterprise.config.spring.boot.listener;

import com.talvazo.enterprise.config.spring.boot.util.ApplicationContextHolder;

import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * ApplicationContextListener
 */
public class ApplicationContextListener implements
        ApplicationListener<ApplicationStartedEvent> {

    /** {@inheritDoc} */
    @Override
    public void onApplicationEvent(ApplicationStartedEvent applicationStartedEvent) {
        ConfigurableApplicationContext context = applicationStartedEvent.getApplicationContext();
        ApplicationContextHolder.setContext(context);
    }
}
