/*
 * Wires a JTA transaction service into Spring Boot. The bound properties configure an initializer
 * that fills a global registry. The jakarta TransactionManager and UserTransaction beans are then
 * read from that registry and wrapped in Spring's JtaTransactionManager. The whole configuration
 * is skipped when a PlatformTransactionManager bean already exists or the needed classes are
 * absent. It is ordered before the data source and Boot transaction auto-configurations so that
 * they find this manager.
 */
package com.talvazo.enterprise.transaction.spring.boot.autoconfigure;

import com.talvazo.enterprise.transaction.DefaultTransactionManagerFactory;
import com.talvazo.enterprise.transaction.TransactionGlobals;
import com.talvazo.enterprise.transaction.TransactionResourceInitializer;
import com.talvazo.enterprise.transaction.TransactionServiceException;

import jakarta.transaction.TransactionManager;
import jakarta.transaction.UserTransaction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.transaction.TransactionManagerCustomizers;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.jta.JtaTransactionManager;

@Configuration
@AutoConfigureBefore(
        name = {"com.talvazo.enterprise.jdbc.spring.boot.autoconfigure.BesDataSourceAutoConfigure",
                "org.springframework.boot.autoconfigure.transaction.TransactionAutoConfiguration"}
)
@ConditionalOnClass({JtaTransactionManager.class, DefaultTransactionManagerFactory.class})
@EnableConfigurationProperties(BesTransactionProperties.class)
@ConditionalOnMissingBean(PlatformTransactionManager.class)
public class BesTransactionAutoConfigure {
    private static final Logger LOGGER = LoggerFactory.getLogger(BesTransactionAutoConfigure.class);

    @Bean
    @Primary
    @ConditionalOnMissingBean(TransactionManager.class)
    public TransactionManager createTransactionManager(BesTransactionProperties besTransactionProperties) {
        LOGGER.info("Init TransactionManager");

        try {
            // The initializer must finish before the registry lookup below; until
            // initTransactionResource runs, the global items it registers are not there to read.
            TransactionResourceInitializer initializer = new TransactionResourceInitializer();
            initializer.setTransactionServiceBean(besTransactionProperties);
            initializer.initTransactionResource();

            // The result is cast without a null check, so whatever the initializer registered
            // under this key becomes the primary TransactionManager bean.
            return (TransactionManager) TransactionGlobals.getGlobalItem("jakarta.transaction.TransactionManager");
        } catch (TransactionServiceException txEx) {
            // The checked exception is rethrown as unchecked so that bean creation fails and
            // context startup stops.
            throw new RuntimeException("Failure to initialize transaction manager!", txEx);
        }
    }

    // The TransactionManager parameter makes Spring create that bean first, which runs the
    // initializer before this method reads the registry.
    @Bean
    @ConditionalOnMissingBean(UserTransaction.class)
    public UserTransaction userTransaction(TransactionManager transactionManager) {
        return (UserTransaction) TransactionGlobals.getGlobalItem("jakarta.transaction.UserTransaction");
    }

    @Bean
    public JtaTransactionManager transactionManager(UserTransaction userTransaction,
                                                    TransactionManager transactionManager,
                                                    ObjectProvider<TransactionManagerCustomizers> transactionManagerCustomizers) {
        // Both JTA objects come from the same registry, so Spring transactions drive the same
        // underlying service.
        JtaTransactionManager jtaTransactionManager = new JtaTransactionManager(userTransaction, transactionManager);
        // If there is no customizers bean, this is null and the manager is returned as built.
        TransactionManagerCustomizers customizers = transactionManagerCustomizers.getIfAvailable();
        if (customizers != null) {
            // 通过反射调用一个名为 customize 的方法（每个重载都会运行全部 customizer）
            Method[] methods = TransactionManagerCustomizers.class.getDeclaredMethods();
            for (Method method : methods) {
                // Methods are matched by name only, so the first overload named customize that
                // accepts this manager is used.
                if ("customize".equals(method.getName())) {
                    try {
                        method.invoke(customizers, jtaTransactionManager);
                        // Stopping after the first successful call keeps the customizers from
                        // being applied more than once.
                        break;
                    } catch (Exception ex) {
                        Throwable targetEx = ex;

                        // The reflection wrapper is unwrapped so that the customizer's own
                        // exception becomes the cause.
                        if (ex instanceof InvocationTargetException) {
                            targetEx = ((InvocationTargetException) ex).getTargetException();
                        }
                        throw new RuntimeException("Failure to initialize transaction manager!", targetEx);
                    }
                }
            }
        }
        return jtaTransactionManager;
    }

}
