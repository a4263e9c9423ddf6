/*
 * Registers BesMvcConfig with each context being initialized that accepts annotated classes; that
 * class's own conditions still decide whether it takes effect.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigRegistry;
import org.springframework.context.annotation.Configuration;

/**
 * Spring Context Initializer for MVC feature by default.
 */
@Configuration
public class BesMvcConfigContextInitializer implements ApplicationContextInitializer {

    /**
     * Initialize method.
     *
     * @param applicationContext applicationContext
     */
    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        // Contexts that do not implement AnnotationConfigRegistry are left unchanged.
        if (applicationContext instanceof AnnotationConfigRegistry) {
            ((AnnotationConfigRegistry)applicationContext).register(BesMvcConfig.class);
        }
    }
}
