package com.talvazo.enterprise.config.spring.boot.autoconfigure;

import com.ctrip.framework.apollo.spring.annotation.EnableApolloConfig;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Spring Boot Auto-Configuration for Apollo Config
 */
@Configuration
@Import(ApolloConfiguration.class)
@ConditionalOnProperty(value = "server.bes.spring.boot.config-provider.class",
        havingValue = "com.talvazo.enterprise.config.spring.boot.provider.ApolloConfigProvider",
        matchIfMissing = false)
@ConditionalOnClass(EnableApolloConfig.class)
public class ApolloConfigAutoConfiguration {
}
