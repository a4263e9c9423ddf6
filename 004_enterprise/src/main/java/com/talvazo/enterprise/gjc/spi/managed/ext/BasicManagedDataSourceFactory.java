/*
 * Builds a BasicManagedDataSource from configuration properties. The resource type chooses the
 * class, and the properties and transaction manager are applied before any connection is made.
 * Optionally the pool is created at once through the base class's createDataSource. Recovery
 * resources are registered when the transaction manager has recovery enabled.
 */
package com.talvazo.enterprise.gjc.spi.managed.ext;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import com.talvazo.enterprise.gjc.spi.BasicDataSourceFactory;
import com.talvazo.enterprise.gjc.spi.managed.BasicManagedDataSource;
import com.talvazo.enterprise.transaction.manager.TransactionManagerImpl;

import jakarta.transaction.TransactionManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Properties;

public class BasicManagedDataSourceFactory {

    /**
     * Method createManagedDataSource.
     * 
     * @param transactionManager TransactionManager
     * @param resourceType String
     * @param properties Properties
     * @return BasicManagedDataSource
     * @throws Exception
     */
    public static BasicManagedDataSource createManagedDataSource(TransactionManager transactionManager
            , String resourceType, Properties properties) throws Exception {
        BasicManagedDataSource dataSource;

        // Only the exact string "java.sql.Driver" selects the base class. Any other value,
        // including null, gives a BESASManagedDataSource without a data source, which then builds
        // one from the driver class.
        if ("java.sql.Driver".equals(resourceType)) {
            dataSource = new BasicManagedDataSource();
        } else {
            dataSource = new BESASManagedDataSource(null, properties);
        }
        BasicDataSourceFactory.configDataSource(properties, dataSource);

        // This must be set before createDataSource runs, because the connection factory built
        // there reads the transaction manager.
        dataSource.setTransactionManager(transactionManager);

        if (dataSource.isCreateOnInitialize()) {
            try {
                // createDataSource is called reflectively with access checks disabled. An
                // SQLException thrown inside it is rethrown as is, and any other cause is wrapped
                // in a new SQLException.
                Method createDataSource = BasicDataSource.class.getDeclaredMethod("createDataSource");
                createDataSource.setAccessible(true);
                createDataSource.invoke(dataSource);
            } catch (InvocationTargetException ex) {
                Throwable th = ex.getTargetException();
                if (th instanceof SQLException) {
                    throw (SQLException) th;
                }
                SQLException sqlEx = new SQLException("Failure to create BasicManagedDataSource!", th);
                throw sqlEx;
            }
        }
        // The cast requires the manager to be a TransactionManagerImpl; any other implementation
        // fails here with ClassCastException.
        if (((TransactionManagerImpl) transactionManager).isTxRecoveryEnabled()) {
            dataSource.registerRecoveryResource();
            dataSource.recoveryResource();
        }
        return dataSource;
    }
}
