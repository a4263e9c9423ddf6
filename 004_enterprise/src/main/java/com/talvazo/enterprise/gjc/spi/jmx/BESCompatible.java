package com.talvazo.enterprise.gjc.spi.jmx;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Builds JMX names in the old object-name layout, so existing clients still find the data source.
 */
public class BESCompatible {

    public static final String OLD_JMX_PREFIX = "com.talvazo.enterprise.management:ObjectType=datasources,DataSource=";

    /**
     * 根据jdbcName 生成旧格式的ObjectName.
     * @param jdbcName jdbcName.
     * @return <code>com.talvazo.enterprise.management:ObjectType=datasources,DataSource=jdbcName</code>
     * @throws javax.management.MalformedObjectNameException Note that <var>jdbcName</var> is passed as a key value with no quotes.
     */
    public static ObjectName compatibleObjectName(String jdbcName) throws MalformedObjectNameException {
        // jdbcName goes in unquoted, so it must not contain ',', '=', ':' or '"', or the name is
        // malformed.
        return new ObjectName(OLD_JMX_PREFIX + jdbcName);
    }
}
