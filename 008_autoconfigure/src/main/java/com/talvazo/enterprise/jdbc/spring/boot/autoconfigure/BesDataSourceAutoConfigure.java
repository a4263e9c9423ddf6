/*
 * Registers the pooled DataSource bean when the Tomcat DBCP2 BasicDataSource class is on the
 * classpath and no other DataSource bean is defined. The bean is a BesDataSourceWrapper, whose
 * fields Spring binds and then completes in afterPropertiesSet.
 */
package com.talvazo.enterprise.jdbc.spring.boot.autoconfigure;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(BasicDataSource.class)
@AutoConfigureBefore(DataSourceAutoConfiguration.class)
@EnableConfigurationProperties(DataSourceProperties.class)
public class BesDataSourceAutoConfigure {

	private static final Logger LOGGER = LoggerFactory.getLogger(BesDataSourceAutoConfigure.class);

	@Bean
	@ConditionalOnMissingBean
	public DataSource dataSource() {
		LOGGER.info("Init BasicDataSource");
		return new BesDataSourceWrapper();
	}

}
