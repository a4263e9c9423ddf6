/*
 * Registers customizer beans for BES web servers in any web application, ordered after the BES
 * servlet factory configuration and with BesProperties bound. The nested configuration runs only
 * when Embedded and UpgradeProtocol are on the classpath. It builds a general customizer after
 * possibly defaulting the shared-container flag to false. It also adds a servlet customizer only
 * when a BesServletWebServerFactory bean exists, and a virtual-threads customizer only when
 * virtual threading is active.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import com.talvazo.enterprise.appserver.common.util.StringUtils;
import com.talvazo.enterprise.springboot.embedded.BesServletWebServerFactory;
import com.talvazo.enterprise.web.Embedded;
import org.apache.coyote.UpgradeProtocol;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnThreading;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.reactive.ReactiveWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.autoconfigure.thread.Threading;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;

/**
 * {@link EnableAutoConfiguration Auto-configuration} for BES web servers(both reactive and
 * servlet).
 *
 * @see BesWebServerFactoryCustomizer
 */
@Configuration
@AutoConfigureAfter(BesServletWebServerFactoryConfiguration.class)
@ConditionalOnWebApplication
@EnableConfigurationProperties(BesProperties.class)
@Import({
  // These registrars add the post-processor that applies WebServerFactoryCustomizer beans to the
  // web server factory, which is how the customizers declared below take effect.
  ServletWebServerFactoryAutoConfiguration.BeanPostProcessorsRegistrar.class,
  ReactiveWebServerFactoryAutoConfiguration.BeanPostProcessorsRegistrar.class
})
public class BesWebServerFactoryCustomizerAutoConfiguration {
  @ConditionalOnClass({Embedded.class, UpgradeProtocol.class})
  public static class BesWebServerFactoryCustomizerConfiguration {
    // The empty default turns an unset management.server.port into an empty string, which
    // initSharedContainer treats as blank.
    @Value("${management.server.port:}")
    private String managementPort;
    // Read once when this configuration instance is created; it is null when the system property
    // is absent, and that also counts as blank.
    private String sharedContainer =
        System.getProperty("com.talvazo.enterprise.springboot.embedded.container.shared");

    @Bean
    public BesWebServerFactoryCustomizer besWebServerFactoryCustomizer(
        Environment environment, BesProperties besProperties) {

      // Runs before the customizer is constructed, so any defaulted flag is already in
      // besProperties when the customizer receives it.
      initSharedContainer(besProperties);
      return new BesWebServerFactoryCustomizer(environment, besProperties);
    }

    @Bean
    @ConditionalOnBean(BesServletWebServerFactory.class)
    public BesServletWebServerFactoryCustomizer besServletWebServerFactoryCustomizer(BesProperties besProperties) {
      return new BesServletWebServerFactoryCustomizer(besProperties);
    }

    @Bean
    @ConditionalOnThreading(Threading.VIRTUAL)
    public BesVirtualThreadsWebServerFactoryCustomizer besVirtualThreadsWebServerFactoryCustomizer() {
      return new BesVirtualThreadsWebServerFactoryCustomizer();
    }

    private void initSharedContainer(BesProperties besProperties) {
      BesProperties.Bes bes = besProperties.getBes();
      // Only an unset flag is changed. For example, management.server.port=8081 with the system
      // property absent sets it to false. An explicit true or false is kept, and a non-blank
      // system property leaves it null.
      if (bes.getSharedContainer() == null
          && !StringUtils.isBlank(managementPort)
          && StringUtils.isBlank(sharedContainer)) {
        bes.setSharedContainer(false);
      }
    }
  }
}
