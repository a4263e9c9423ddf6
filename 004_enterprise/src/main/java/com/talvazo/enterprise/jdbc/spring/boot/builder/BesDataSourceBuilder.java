/*
 * Turns a BesDataSourceProperties into a javax.sql.DataSource by taking its Properties view and
 * resource type and passing both to BasicDataSourceFactory.createDataSource. The constructor is
 * private, so other classes get instances through create, and each builder wraps the one settings
 * object it was given.
 */
package com.talvazo.enterprise.jdbc.spring.boot.builder;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import com.talvazo.enterprise.gjc.spi.BasicDataSourceFactory;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BesDataSourceBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(BesDataSourceBuilder.class);

    private BesDataSourceProperties besDataSourceProperties;

    public static BesDataSourceBuilder create(final BesDataSourceProperties besDataSourceProperties) {
        return new BesDataSourceBuilder(besDataSourceProperties);
    }

    private BesDataSourceBuilder(final BesDataSourceProperties besDataSourceProperties) {
        this.besDataSourceProperties = besDataSourceProperties;
    }

    /**
     * Every failure is logged first. An SQLException is rethrown unchanged, and any other
     * exception is wrapped in a new SQLException, so callers only ever need to handle
     * SQLException.
     */
    public DataSource build() throws SQLException {
        try {
            Properties properties = besDataSourceProperties.asProperties();
            String resourceType = besDataSourceProperties.getResourceType();
            return BasicDataSourceFactory.createDataSource(resourceType, properties);
        }
        catch (SQLException sqlEx) {
            LOGGER.error("Failure to initialize BasicDataSource!", sqlEx);
            throw sqlEx;
        }
        catch (Exception ex) {
            LOGGER.error("Failure to initialize BasicDataSource!", ex);
            throw new SQLException("Failure to initialize BasicDataSource!", ex);
        }

    }
}
