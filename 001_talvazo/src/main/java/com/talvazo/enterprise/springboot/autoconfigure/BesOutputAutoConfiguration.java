/*
 * Creates the BES configuration output generator when a BES servlet or BES reactive web server
 * factory bean exists and server.bes.output.enabled is "true". The class-level condition is an
 * any-of check over two nested bean conditions. The after-ordering on the two BES factory
 * configurations makes sure those factory beans are registered before the condition is checked.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import com.talvazo.enterprise.springboot.embedded.BesConfigurationOutputGenerator;
import com.talvazo.enterprise.springboot.embedded.BesReactiveWebServerFactory;
import com.talvazo.enterprise.springboot.embedded.BesServletWebServerFactory;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.AnyNestedCondition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Auto-configuration for the BES configuration output generator,
 * active when a BES servlet or reactive web server factory bean is present.
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter(name = {"com.talvazo.enterprise.springboot.autoconfigure.BesServletWebServerFactoryConfiguration",
    "com.talvazo.enterprise.springboot.autoconfigure.BesReactiveWebServerFactoryAutoConfiguration"})
@EnableConfigurationProperties(BesOutputProperties.class)
@Conditional(BesOutputAutoConfiguration.ConfigurationOutputAnyNestedCondition.class)
public class BesOutputAutoConfiguration {

  @Bean
  @ConditionalOnProperty(prefix = "server.bes.output", name = "enabled", havingValue = "true")
  public BesConfigurationOutputGenerator configurationOutputGenerator(ConfigurableEnvironment environment, WebServerApplicationContext servletWebServerApplicationContext, BesOutputProperties besOutputProperties) {
    // The web server application context parameter is named servletWebServerApplicationContext but
    // typed as WebServerApplicationContext, so a reactive context satisfies it too.
    return new BesConfigurationOutputGenerator(environment, servletWebServerApplicationContext,besOutputProperties);
  }

  static class ConfigurationOutputAnyNestedCondition extends AnyNestedCondition {
    public ConfigurationOutputAnyNestedCondition() {
      // The REGISTER_BEAN phase delays the nested bean conditions until beans from earlier
      // configurations are registered. In the parse phase, they could not yet see the factory
      // beans.
      super(ConfigurationCondition.ConfigurationPhase.REGISTER_BEAN);
    }

    @ConditionalOnBean(BesServletWebServerFactory.class)
    static class BesServletWebServerCondition {

    }
    @ConditionalOnBean(BesReactiveWebServerFactory.class)
    static class BesReactiveWebServerCondition {

    }
  }
}
