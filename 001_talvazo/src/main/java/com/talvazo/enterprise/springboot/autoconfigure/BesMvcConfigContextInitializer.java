/*
 * Registers BesMvcConfig into the application context during initialization. It does so only for
 * web contexts that accept annotated class registration, and only when Spring's WebMvcConfigurer
 * class can be loaded.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigRegistry;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.WebApplicationContext;

/**
 * 本类主要用于添加BES MVC配置
 * <p> spring的WebMvcConfigurer类存在，就需要添加BesMvcConfig来提供MVC的配合。
 */
@Configuration
public class BesMvcConfigContextInitializer implements ApplicationContextInitializer {
  private static final String SERVLET_TYPE = "servlet";
  private static Class mvcClazz;

  static {
    try {
      // The class is resolved once, when this class is initialized, using the current thread's
      // context class loader. If loading fails, mvcClazz stays null and initialize registers
      // nothing.
      mvcClazz = Thread.currentThread().getContextClassLoader()
        .loadClass("org.springframework.web.servlet.config.annotation.WebMvcConfigurer");
    } catch (ClassNotFoundException e) {
      // bes: webmvc class not exist, ignore
    }
  }

  @Override
  public void initialize(ConfigurableApplicationContext configurableApplicationContext) {
    // All three checks must hold, so, for example, a plain non-web context is left untouched.
    if (configurableApplicationContext instanceof  WebApplicationContext
      && configurableApplicationContext instanceof AnnotationConfigRegistry
      && mvcClazz != null) {
      AnnotationConfigRegistry annotationConfigRegistry =
              (AnnotationConfigRegistry) configurableApplicationContext;
      annotationConfigRegistry.register(BesMvcConfig.class);
    }
  }
}
