package com.talvazo.enterprise.gjc.spi.jmx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Builds JMX names in the old object-name layout, so existing clients still find the data source.
 */
public class BESCompatible {

    public static final String OLD_JMX_PREFIX = "com.talvazo.enterprise.management:ObjectType=datasources,DataSource=";

    /** The name each registered pool answers to, by its earlier name. */
    private static final Map<ObjectName, ObjectName> REGISTERED_NAMES = new ConcurrentHashMap<>();

    /** Records that the pool jdbcName is registered as objectName (a name unfit for the old layout has no earlier name). */
    public static void registered(String jdbcName, ObjectName objectName) {
        try {
            REGISTERED_NAMES.put(compatibleObjectName(jdbcName), objectName);
        } catch (MalformedObjectNameException e) {
            // no earlier name to answer to
        }
    }

    public static void unregistered(ObjectName objectName) {
        REGISTERED_NAMES.values().remove(objectName);
    }

    /** The name the pool registered under the earlier name oldName, or oldName when none is. */
    public static ObjectName registeredName(ObjectName oldName) {
        return REGISTERED_NAMES.getOrDefault(oldName, oldName);
    }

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
