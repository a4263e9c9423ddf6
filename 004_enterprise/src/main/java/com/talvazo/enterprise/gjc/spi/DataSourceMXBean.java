/*
 * Management interface exposing a data source's settings and pool statistics as read-only
 * attributes, plus start and restart operations. Its name ends in MXBean, so JMX treats it as an
 * MXBean. Attribute names come from the method name with get or is removed, unchanged in case, so
 * these lowercase-prefixed names yield lowercase attributes such as abandonedUsageTracking. start
 * and restart default to no-ops.
 */
package com.talvazo.enterprise.gjc.spi;

import java.sql.SQLException;

public interface DataSourceMXBean {


    boolean getabandonedUsageTracking();

    boolean getcacheState();

    boolean getuseDriverForState();

    /**
     * Arrays map to open-type arrays of strings in the MXBean view.
     */
    String[] getconnectionInitSqlsAsArray();

    /**
     * Boxed Boolean allows a null value meaning no default is set.
     */
    Boolean getdefaultAutoCommit();

    String getdefaultCatalog();

    Boolean getdefaultReadOnly();

    String getdefaultSchema();

    int getdefaultTransactionIsolation();

    String[] getdisconnectionSqlCodesAsArray();

    String getdriverClassName();

    boolean getfastFailValidation();

    int getinitialSize();

    boolean getlifo();

    boolean getlogAbandoned();

    boolean getlogExpiredConnections();

    long getmaxConnLifetimeMillis();

    int getmaxIdle();

    int getmaxOpenPreparedStatements();

    int getpoolStatementSize();

    int getmaxTotal();

    /**
     * Declared alongside getmaxTotal, so clients can read the pool size under either name.
     */
    int getmaxPoolSize();

    long getmaxWaitMillis();

    long getmaxEvictableIdleTimeMillis();

    long getminEvictableIdleTimeMillis();

    int getminIdle();

    int getnumActive();

    int getnumIdle();

    int getnumTestsPerEvictionRun();

    boolean getremoveAbandonedOnBorrow();

    boolean getremoveAbandonedOnMaintenance();

    int getremoveAbandonedTimeout();

    boolean gettestOnBorrow();

    boolean gettestOnCreate();

    boolean gettestWhileIdle();

    long gettimeBetweenEvictionRunsMillis();

    String geturl();

    String getusername();

    String getvalidationQuery();

    int getvalidationQueryTimeout();

    /**
     * An is prefix is valid for JMX getters only because the return type is primitive boolean.
     */
    boolean isaccessToUnderlyingConnectionAllowed();

    boolean isclosed();

    boolean ispoolPreparedStatements();

    boolean ispoolStatements();

    /**
     * Void with no parameters and not a getter, so JMX exposes it as an operation; by default it
     * does nothing.
     */
    default void restart() throws SQLException {

    }

    /**
     * Also a no-op operation unless an implementation overrides it.
     */
    default void start() throws SQLException {

    }

    /**
     * Running pool statistics follow; values change between reads.
     */
    long getborrowedCount();

    long getreturnedCount();

    long getcreatedCount();

    long getdestroyedCount();

    long getdestroyedByBorrowValidationCount();

    long getdestroyedByEvictorCount();

    long getconnectionLeakCount();

    int getnumWaiters();

    long getmeanActiveTimeMillis();

    long getmeanBorrowWaitTimeMillis();

    long getmeanIdleTimeMillis();


    /**
     * Suspend status reported as text; getsuspendCode gives a numeric form.
     */
    String getsuspendState();

    int getsuspendCode();

}
