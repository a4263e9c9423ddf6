/*
 * Adds one deprecated password getter to the DataSourceMXBean attributes.
 */
package com.talvazo.enterprise.gjc.spi;

public interface BasicDataSourceMXBean extends DataSourceMXBean {


    @Deprecated
    String getPassword();
}
