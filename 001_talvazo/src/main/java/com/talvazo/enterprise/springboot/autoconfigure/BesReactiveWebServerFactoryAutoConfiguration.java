/*
 * Sets up the BES web server for reactive web applications when the reactive HTTP message class is
 * present. It imports the BES reactive factory configuration and Spring Boot's registrar for the
 * web server factory post-processors. Those post-processors apply WebServerFactoryCustomizer
 * beans, such as the one defined here, to the factory. Highest precedence and before-ordering let
 * the BES factory be registered ahead of Spring Boot's reactive factory and WebFlux
 * configurations.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.reactive.ReactiveWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.WebFluxAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.http.ReactiveHttpInputMessage;

/**
 * Auto-configuration for the BES web server when using Spring WebFlux.
 *
 */
// CHECKSTYLE:OFF
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
@Configuration
@ConditionalOnClass(ReactiveHttpInputMessage.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@EnableConfigurationProperties(BesProperties.class)
@Import({BesReactiveWebServerFactoryConfiguration.EmbeddedBESContainer.class
               , ReactiveWebServerFactoryAutoConfiguration.BeanPostProcessorsRegistrar.class})
@AutoConfigureBefore({ReactiveWebServerFactoryAutoConfiguration.class, WebFluxAutoConfiguration.class})
public class BesReactiveWebServerFactoryAutoConfiguration {
    // This bean is created only when the BES embedded class is on the classpath, which matches the
    // condition on the imported factory configuration.
    @Bean
    @ConditionalOnClass(name = "com.talvazo.enterprise.web.Embedded")
    public BesReactiveWebServerFactoryCustomizer besReactiveWebServerFactoryCustomizer(
        BesProperties besProperties) {
        return new BesReactiveWebServerFactoryCustomizer(besProperties);
    }
}
