package com.talvazo.enterprise.config.spring.boot.autoconfigure;

import com.ctrip.framework.apollo.spring.annotation.EnableApolloConfig;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Spring Boot Auto-Configuration for Apollo Config
 */
@Configuration
@Import(ApolloConfiguration.class)
@ConditionalOnExpression("'${CONFIG_PROVIDER_CLASS:${server.bes.spring.boot.config-provider.class:}}'"
        + " == 'com.talvazo.enterprise.config.spring.boot.provider.ApolloConfigProvider'")
@ConditionalOnClass(EnableApolloConfig.class)
public class ApolloConfigAutoConfiguration {
}
