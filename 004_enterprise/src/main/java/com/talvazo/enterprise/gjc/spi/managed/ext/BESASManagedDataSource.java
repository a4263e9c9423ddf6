/*
 * Builds the connection factory for a managed pool around a wrapped CommonDataSource. When no data
 * source was given, it loads the driver class and instantiates it. It then pushes the pool
 * properties and the connection properties onto that instance through bean setters; the connection
 * properties include key=value pairs taken from the URL after the first ';'. The kind of data
 * source then picks the factory: an XA source gets a DataSourceXAConnectionFactory, and any other
 * source is wrapped in a plain connection factory inside a LocalXAConnectionFactory. Every branch
 * stores the factory's transaction registry on the pool before returning it.
 */
package com.talvazo.enterprise.gjc.spi.managed.ext;

import com.talvazo.enterprise.appserver.common.util.CollectionUtils;
import org.apache.tomcat.dbcp.dbcp2.ConnectionFactory;
import com.talvazo.enterprise.gjc.spi.ConnectionPoolDataSourceConnectionFactory;
import org.apache.tomcat.dbcp.dbcp2.DataSourceConnectionFactory;
import com.talvazo.enterprise.gjc.spi.NamedXADataSource;
import com.talvazo.enterprise.gjc.spi.managed.BasicManagedDataSource;
import org.apache.tomcat.dbcp.dbcp2.managed.DataSourceXAConnectionFactory;
import com.talvazo.enterprise.gjc.spi.managed.LocalXAConnectionFactory;
import org.apache.tomcat.dbcp.dbcp2.managed.XAConnectionFactory;
import com.talvazo.enterprise.web.util.BeanInspectUtils;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.CommonDataSource;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

public class BESASManagedDataSource extends BasicManagedDataSource {

    /**
     * Null until createConnectionFactory builds one from the driver class; once set, later calls
     * reuse it instead of instantiating again.
     */
    private CommonDataSource actualDataSource;
    /**
     * Bean properties copied onto a driver-built data source; only the two-argument constructor
     * sets them.
     */
    private Properties props;

    /**
     * Constructor for BESASManagedDataSource.
     * 
     * @param dataSource CommonDataSource
     */
    public BESASManagedDataSource(CommonDataSource dataSource) {
        actualDataSource = dataSource;
        // An XA source is also handed to the base class; any other kind is held only in
        // actualDataSource.
        if (XADataSource.class.isInstance(dataSource)) {
            setXaDataSourceInstance(XADataSource.class.cast(actualDataSource));
        }
    }

    /**
     * Constructor for BESASManagedDataSource.
     * 
     * @param dataSource CommonDataSource
     * @param properties Properties
     */
    public BESASManagedDataSource(CommonDataSource dataSource, Properties properties) {
        actualDataSource = dataSource;
        if (XADataSource.class.isInstance(dataSource)) {
            setXaDataSourceInstance(XADataSource.class.cast(actualDataSource));
        }
        props = properties;
    }

    @Override
    protected ConnectionFactory createConnectionFactory() throws SQLException {
        // The driver path runs only when no data source was passed to a constructor.
        if (actualDataSource == null) {
            Class impl = null;
            try {
                impl = loadDriverClass();
            } catch (ClassNotFoundException ex) {
                throw new SQLException(ex);
            }

            try {
                CommonDataSource instance = (CommonDataSource) impl.newInstance();
                // Pool properties are applied first and connection properties afterwards, so a
                // connection property with the same bean name overwrites the pool value.
                BeanInspectUtils.transmitProperties(instance, CollectionUtils.propertiesToStringMap(props));
                // Merges the URL's key=value pairs into connectionProperties before they are
                // applied below.
                extraConnectionProperties();
                if (connectionProperties != null) {
                    configConnectionProperties(instance, connectionProperties);
                    BeanInspectUtils.transmitProperty(instance, "connectionAttributes", getConnectionAttributes());
                    Set<Map.Entry<Object, Object>> properties = connectionProperties.entrySet();
                    if (properties != null && properties.size() > 0) {
                        BeanInspectUtils.transmitProperties(instance, CollectionUtils.propertiesToStringMap(connectionProperties));
                    }
                }
                actualDataSource = instance;
            } catch (Exception ex) {
                // The message reports the "url" entry of props, not getUrl().
                String message = "Cannot create JDBC ManagedDataSource of class '" 
                        + ((getDriverClassName() != null) ? getDriverClassName() : "") 
                        + "' for connect URL '" + props.getProperty("url") + "'";
                logWriter.println(message);
                ex.printStackTrace(logWriter);
                throw new SQLException(message, ex);
            }
        }
        ConnectionFactory xaConnectionFactory;

        // XADataSource is tested first, so a class that implements both XADataSource and
        // ConnectionPoolDataSource gets the XA factory.
        if (actualDataSource instanceof XADataSource) {
            // create an XA factory around the XADataSource
            XADataSource xaDataSourceInstance = (XADataSource) actualDataSource;
            NamedXADataSource namedXaDataSource = new NamedXADataSource(name, xaDataSourceInstance);
            xaConnectionFactory = new DataSourceXAConnectionFactory(getTransactionManager(), namedXaDataSource, getUsername(), getPassword());
            // Storing the factory's registry on the pool makes the pool enlist connections with
            // the same registry the factory fills.
            setTransactionRegistry(((XAConnectionFactory) xaConnectionFactory).getTransactionRegistry());
            return xaConnectionFactory;
        } else if (actualDataSource instanceof ConnectionPoolDataSource) {
            // create a XA factory wrapped around a ConnectionPoolDataSource
            ConnectionFactory connectionFactory = new ConnectionPoolDataSourceConnectionFactory(ConnectionPoolDataSource.class.cast(actualDataSource), getUsername(), getPassword());
            xaConnectionFactory = new LocalXAConnectionFactory(getTransactionManager(), connectionFactory);
            ((LocalXAConnectionFactory) xaConnectionFactory).setResourceName(name);
            setTransactionRegistry(((LocalXAConnectionFactory) xaConnectionFactory).getTransactionRegistry());
            return xaConnectionFactory;
        } else {
            // create a XA factory wrapped around a DataSource
            ConnectionFactory connectionFactory = new DataSourceConnectionFactory(DataSource.class.cast(actualDataSource), getUsername(), getPassword());
            xaConnectionFactory = new LocalXAConnectionFactory(getTransactionManager(), connectionFactory);
            ((LocalXAConnectionFactory) xaConnectionFactory).setResourceName(name);
            setTransactionRegistry(((LocalXAConnectionFactory) xaConnectionFactory).getTransactionRegistry());
            return xaConnectionFactory;
        }
    }

    private void configConnectionProperties(CommonDataSource dataSource, Properties props) {
        try {
            // Only drivers declaring a public setConnectionProperties(Properties) receive the
            // whole set; if the method is missing or fails, the error is swallowed and the per-key
            // setters still run afterwards.
            Method method = dataSource.getClass().getMethod("setConnectionProperties", java.util.Properties.class);
            method.invoke(dataSource, props);
        } catch (Exception ex) {
            // ignore
        }
    }

    private String getConnectionAttributes() {
        StringBuilder attributes = new StringBuilder();
        // Keeps only String values, so {user="a", port=Integer 5432} yields "user=a".
        for (Map.Entry<Object, Object> entry : connectionProperties.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                if (attributes.length() > 0) {
                    attributes.append(";");
                }
                attributes.append(entry.getKey()).append("=").append(value);
            }
        }
        return attributes.toString();
    }

    /**
     * Copies key=value pairs that follow the first ';' in the url into the connection properties.
     */
    private void extraConnectionProperties() {
        String url = getUrl();
        String separator = ";";
        int semicolon = (url == null) ? -1 : url.indexOf(separator);
        String connectionProperties = "";
        if (semicolon > 0) {
            connectionProperties = url.substring(semicolon + 1);
        }
        if ("".equals(connectionProperties)) {
            return;
        }
        String[] properties = connectionProperties.split(separator);
        for (String property : properties) {
            // "a=b=c" splits into three parts and "a=" into one, so both are logged and skipped.
            String[] temp = property.split("=");
            if (temp.length == 2) {
                String key = temp[0];
                String value = temp[1];
                this.connectionProperties.setProperty(key, value);
            } else {
                log("The connection property " + property + " in url is not key=value format, it will be ignored.");
            }

        }
    }

}
