/*
 * Stands in for the pool library's fork of GenericObjectPool: upstream Tomcat DBCP's GenericObjectPool with
 * the name of the data source it pools for and the count of objects it reclaimed as abandoned.
 */
package com.talvazo.enterprise.gjc.pool.impl;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.tomcat.dbcp.pool2.DestroyMode;
import org.apache.tomcat.dbcp.pool2.PooledObjectFactory;
import org.apache.tomcat.dbcp.pool2.impl.AbandonedConfig;
import org.apache.tomcat.dbcp.pool2.impl.GenericObjectPoolConfig;

public class GenericObjectPool<T> extends org.apache.tomcat.dbcp.pool2.impl.GenericObjectPool<T> {

    private final String name;
    private final AtomicLong abandonedCount = new AtomicLong();

    public GenericObjectPool(String name, PooledObjectFactory<T> factory, GenericObjectPoolConfig<T> config,
            AbandonedConfig abandonedConfig) {
        super(factory, config, abandonedConfig);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getAbandonedCount() {
        return abandonedCount.get();
    }

    @Override
    public void invalidateObject(T obj, DestroyMode destroyMode) throws Exception {
        super.invalidateObject(obj, destroyMode);
        if (destroyMode == DestroyMode.ABANDONED) {
            abandonedCount.incrementAndGet();
        }
    }
}
