package com.talvazo.enterprise.springboot.autoconfigure;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Sets the BES MBean server builder as the JMX builder, unless backward compatibility is switched off.
 */
public class BesJmxBuilderInitializer
    implements ApplicationContextInitializer<ConfigurableApplicationContext> {

  @Override
  public void initialize(ConfigurableApplicationContext applicationContext) {
    // A missing property defaults to "true", so the builder is set unless the flag is explicitly
    // false.
    if (Boolean.parseBoolean(
        System.getProperty("com.talvazo.enterprise.jmx.backwardCompatible", "true"))) {
      // This is a JVM-wide system property and is read by the platform MBean server factory, so it
      // must be set before any MBean server is created.
      System.setProperty("javax.management.builder.initial",
        // CHECKSTYLE:OFF hardcode
        "com.talvazo.enterprise.webtier.util.mbeanserver.BesCustomMBeanServerBuilder");
    }
    // CHECKSTYLE:ON hardcode
  }
}
