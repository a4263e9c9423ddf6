/*
 * Registers a DataSource bean built from the bound CombinedBesDataSourceProperties, applied ahead
 * of Spring Boot's default DataSource auto-configuration. The nested configuration gives access to
 * an optionally injected TransactionManager, which the factory method only logs before building
 * the pool. Any failure during building is logged and surfaced to the caller as a SQLException.
 */
package com.talvazo.enterprise.jdbc.spring.boot.autoconfigure;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;

import jakarta.transaction.TransactionManager;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Ordering before DataSourceAutoConfiguration lets this bean register first, so the default
 * configuration's own missing-bean check then skips its DataSource.
 */
@Configuration
@ConditionalOnClass(BasicDataSource.class)
@ConditionalOnProperties({"spring.datasource.url", "spring.datasource.bes.url"})
@AutoConfigureBefore(DataSourceAutoConfiguration.class)
@EnableConfigurationProperties({DataSourceProperties.class, CombinedBesDataSourceProperties.class})
public class BesDataSourceAutoConfigure {
    private static final Logger LOGGER = LoggerFactory.getLogger(BesDataSourceAutoConfigure.class);

    // Created only when the transaction API is on the classpath; otherwise the factory method
    // receives null for it.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(TransactionManager.class)
    static class TxManagerInitializer {
        /**
         * Not required, so the field stays null when the context has no TransactionManager bean.
         */
        @Autowired(required = false)
        private TransactionManager transactionManager;
        
        private Object getTransactionManager() {
            return transactionManager;
    }
    }

    // Backs off when the application already defines a DataSource bean.
    @Bean
    @ConditionalOnMissingBean
    public DataSource dataSource(@Autowired(required = false) TxManagerInitializer txManagerInitializer, CombinedBesDataSourceProperties besDataSourceProperties)
            throws SQLException {
        try {

            // Both null checks are needed: the configuration may be absent, or present with no
            // injected manager.
            if (txManagerInitializer != null) {
                Object transactionManager = txManagerInitializer.getTransactionManager();
                if (transactionManager != null) {
                    LOGGER.info("Find TransactionManager：" + transactionManager + " .");
                }
            }
            LOGGER.info("Init BasicDataSource");
            return besDataSourceProperties.initializeDataSourceBuilder().build();
        } catch (SQLException sqlEx) {
            LOGGER.error("Failure to initialize BasicDataSource!", sqlEx);
            // SQLExceptions are rethrown unchanged, so they are not wrapped a second time by the
            // generic handler below.
            throw sqlEx;
        } catch (Exception ex) {
            LOGGER.error("Failure to initialize BasicDataSource!", ex);
            // Any other exception is wrapped, keeping the declared SQLException as the only
            // checked failure type.
            throw new SQLException("Failure to initialize BasicDataSource!", ex);
        }
    }

}
