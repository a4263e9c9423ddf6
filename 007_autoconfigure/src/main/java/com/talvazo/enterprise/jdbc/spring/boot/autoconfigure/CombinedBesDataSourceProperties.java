/*
 * Binds spring.datasource.bes.* and, once binding is done, fills every setting still null from the
 * standard spring.datasource properties. The name falls back to the plain name, then the JNDI
 * name, then "unspecified" plus a counter. The JMX name is derived from that resolved name.
 */
package com.talvazo.enterprise.jdbc.spring.boot.autoconfigure;

import com.talvazo.enterprise.jdbc.spring.boot.builder.BesDataSourceProperties;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.datasource.bes")
public class CombinedBesDataSourceProperties extends BesDataSourceProperties implements InitializingBean {

    /**
     * Static, so the counter is shared by all instances and each unnamed data source gets a
     * distinct suffix: the first gets "unspecified1", the next "unspecified2".
     */
    private static AtomicInteger idGenerator = new AtomicInteger(0);

    @Autowired
    private DataSourceProperties basicProperties;

    @Override
    public void afterPropertiesSet() throws Exception {
        // The parent's setup runs first, so the fallbacks below apply only to values it leaves
        // null.
        super.afterPropertiesSet();
        if (super.getName() == null) {
            if (null != basicProperties.getName()) {
                super.setName(basicProperties.getName());
            } else if (null != basicProperties.getJndiName()) {
                super.setName(basicProperties.getJndiName());
            } else {
                super.setName("unspecified" + idGenerator.incrementAndGet());
            }
        }
        if (super.getJmxName() == null) {
            // Runs after name resolution, so a name of "orders" yields name="orders" here rather
            // than a null name.
            super.setJmxName("BES:type=DataSource,class=javax.sql.DataSource,name=\"" + getName() + "\"");
        }
        if (super.getUsername() == null) {
            // The determine* methods apply Spring Boot's own resolution, which may supply
            // defaults, e.g. for embedded databases, rather than the raw property.
            super.setUsername(basicProperties.determineUsername());
        }
        if (super.getPassword() == null) {
            super.setPassword(basicProperties.determinePassword());
        }
        if (super.getUrl() == null) {
            super.setUrl(basicProperties.determineUrl());
        }
        if (super.getDriverClassName() == null) {
            super.setDriverClassName(basicProperties.getDriverClassName());
        }

    }
}
