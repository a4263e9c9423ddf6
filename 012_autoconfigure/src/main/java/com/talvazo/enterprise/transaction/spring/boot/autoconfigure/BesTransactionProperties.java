/*
 * Binds the configuration keys under the given prefix onto the inherited TransactionServiceBean
 * settings, which the auto-configuration passes to the transaction resource initializer.
 */
package com.talvazo.enterprise.transaction.spring.boot.autoconfigure;

import com.talvazo.enterprise.transaction.TransactionServiceBean;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "spring.jta.bes-transaction-manager.properties")
public class BesTransactionProperties extends TransactionServiceBean {

}
