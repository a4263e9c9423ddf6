/*
 * Turns on Spring MVC with the container's default servlet enabled, only when WebMvcConfigurer is
 * on the class path and server.bes.registerDefaultServlet, or its hyphenated form, is true; it
 * defaults to false.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.DefaultServletHandlerConfigurer;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Helper class for enable MVC feature.
 */
@Configuration
@ConditionalOnClass(name = "org.springframework.web.servlet.config.annotation.WebMvcConfigurer")
@ConditionalOnExpression("${server.bes.registerDefaultServlet:${server.bes.register-default-servlet:false}}")
@EnableWebMvc
public class BesMvcConfig implements WebMvcConfigurer {

    /**
     * Configure ServletHandlerConfigurer.
     *
     * @param configurer ServletHandlerConfigurer
     */
    @Override
    public void configureDefaultServletHandling(DefaultServletHandlerConfigurer configurer) {
        // Requests that no MVC mapping handles are then forwarded to the servlet container's
        // default servlet.
        configurer.enable();
    }

}
