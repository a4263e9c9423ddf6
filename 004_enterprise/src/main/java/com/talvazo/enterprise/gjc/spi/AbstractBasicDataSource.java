/*
 * Maps conventional camel-case getters onto the lowercase-prefixed names of DataSourceMXBean. Each
 * bridge simply calls an abstract getter that a subclass implements, so the management view reads
 * the subclass's current values at every call. There are three exceptions. getmaxPoolSize has no
 * getter of its own and reports getMaxTotal. start and restart override the interface defaults
 * with empty bodies. getPassword is protected and has no bridge, so DataSourceMXBean does not
 * expose it.
 */
package com.talvazo.enterprise.gjc.spi;

import java.sql.SQLException;

public abstract class AbstractBasicDataSource implements DataSourceMXBean {

    /**
     * Protected, so only subclasses and code in this package can call it; no MXBean method
     * forwards to it.
     */
    protected abstract String getPassword();

    /**
     * Lowercase MXBean name forwards to the camel-case abstract getter; the pairs below follow
     * this pattern unless noted.
     */
    @Override
    public boolean getabandonedUsageTracking() {
        return getAbandonedUsageTracking();
    }

    /**
     * Subclasses supply the value; callers through the MXBean see it only via the bridge above.
     */
    public abstract boolean getAbandonedUsageTracking();

    @Override
    public boolean getcacheState() {
        return getCacheState();
    }

    public abstract boolean getCacheState();

    @Override
    public boolean getuseDriverForState() {
        return getUseDriverForState();
    }

    public abstract boolean getUseDriverForState();

    @Override
    public String[] getconnectionInitSqlsAsArray() {
        return getConnectionInitSqlsAsArray();
    }

    public abstract String[] getConnectionInitSqlsAsArray();

    /**
     * Boxed Boolean, so a subclass may return null to mean unset, and the bridge passes null
     * through unchanged.
     */
    @Override
    public Boolean getdefaultAutoCommit() {
        return getDefaultAutoCommit();
    }

    public abstract Boolean getDefaultAutoCommit();

    @Override
    public String getdefaultCatalog() {
        return getDefaultCatalog();
    }

    public abstract String getDefaultCatalog();

    @Override
    public Boolean getdefaultReadOnly() {
        return getDefaultReadOnly();
    }

    public abstract Boolean getDefaultReadOnly();

    @Override
    public String getdefaultSchema() {
        return getDefaultSchema();
    }

    public abstract String getDefaultSchema();

    @Override
    public int getdefaultTransactionIsolation() {
        return getDefaultTransactionIsolation();
    }

    /**
     * The int is returned exactly as the subclass gives it; no translation happens here.
     */
    public abstract int getDefaultTransactionIsolation();

    @Override
    public String[] getdisconnectionSqlCodesAsArray() {
        return getDisconnectionSqlCodesAsArray();
    }

    public abstract String[] getDisconnectionSqlCodesAsArray();

    @Override
    public String getdriverClassName() {
        return getDriverClassName();
    }

    public abstract String getDriverClassName();

    @Override
    public boolean getfastFailValidation() {
        return getFastFailValidation();
    }

    public abstract boolean getFastFailValidation();

    @Override
    public int getinitialSize() {
        return getInitialSize();
    }

    public abstract int getInitialSize();

    @Override
    public boolean getlifo() {
        return getLifo();
    }

    public abstract boolean getLifo();

    @Override
    public boolean getlogAbandoned() {
        return getLogAbandoned();
    }

    public abstract boolean getLogAbandoned();

    @Override
    public boolean getlogExpiredConnections() {
        return getLogExpiredConnections();
    }

    public abstract boolean getLogExpiredConnections();

    @Override
    public long getmaxConnLifetimeMillis() {
        return getMaxConnLifetimeMillis();
    }

    public abstract long getMaxConnLifetimeMillis();

    @Override
    public int getmaxIdle() {
        return getMaxIdle();
    }

    public abstract int getMaxIdle();

    @Override
    public int getmaxOpenPreparedStatements() {
        return getMaxOpenPreparedStatements();
    }

    /**
     * Kept separate from getPoolStatementSize, so the two values can differ.
     */
    public abstract int getMaxOpenPreparedStatements();

    @Override
    public int getpoolStatementSize() {
        return getPoolStatementSize();
    }

    public abstract int getPoolStatementSize();

    @Override
    public int getmaxTotal() {
        return getMaxTotal();
    }

    public abstract int getMaxTotal();

    @Override
    public long getmaxWaitMillis() {
        return getMaxWaitMillis();
    }

    public abstract long getMaxWaitMillis();

    @Override
    public long getmaxEvictableIdleTimeMillis() {
        return getMaxEvictableIdleTimeMillis();
    }

    public abstract long getMaxEvictableIdleTimeMillis();

    @Override
    public long getminEvictableIdleTimeMillis() {
        return getMinEvictableIdleTimeMillis();
    }

    public abstract long getMinEvictableIdleTimeMillis();

    @Override
    public int getminIdle() {
        return getMinIdle();
    }

    public abstract int getMinIdle();

    @Override
    public int getnumActive() {
        return getNumActive();
    }

    public abstract int getNumActive();

    @Override
    public int getnumIdle() {
        return getNumIdle();
    }

    public abstract int getNumIdle();

    @Override
    public int getnumTestsPerEvictionRun() {
        return getNumTestsPerEvictionRun();
    }

    public abstract int getNumTestsPerEvictionRun();

    @Override
    public boolean getremoveAbandonedOnBorrow() {
        return getRemoveAbandonedOnBorrow();
    }

    public abstract boolean getRemoveAbandonedOnBorrow();

    @Override
    public boolean getremoveAbandonedOnMaintenance() {
        return getRemoveAbandonedOnMaintenance();
    }

    public abstract boolean getRemoveAbandonedOnMaintenance();

    @Override
    public int getremoveAbandonedTimeout() {
        return getRemoveAbandonedTimeout();
    }

    /**
     * Returned as an int with no unit conversion, unlike the long millisecond getters.
     */
    public abstract int getRemoveAbandonedTimeout();

    @Override
    public boolean gettestOnBorrow() {
        return getTestOnBorrow();
    }

    public abstract boolean getTestOnBorrow();

    @Override
    public boolean gettestOnCreate() {
        return getTestOnCreate();
    }

    public abstract boolean getTestOnCreate();

    @Override
    public boolean gettestWhileIdle() {
        return getTestWhileIdle();
    }

    public abstract boolean getTestWhileIdle();

    @Override
    public long gettimeBetweenEvictionRunsMillis() {
        return getTimeBetweenEvictionRunsMillis();
    }

    public abstract long getTimeBetweenEvictionRunsMillis();

    @Override
    public String geturl() {
        return getUrl();
    }

    public abstract String getUrl();

    @Override
    public String getusername() {
        return getUsername();
    }

    public abstract String getUsername();

    @Override
    public String getvalidationQuery() {
        return getValidationQuery();
    }

    public abstract String getValidationQuery();

    @Override
    public int getvalidationQueryTimeout() {
        return getValidationQueryTimeout();
    }

    public abstract int getValidationQueryTimeout();

    @Override
    public boolean isaccessToUnderlyingConnectionAllowed() {
        return isAccessToUnderlyingConnectionAllowed();
    }

    public abstract boolean isAccessToUnderlyingConnectionAllowed();

    @Override
    public boolean isclosed() {
        return isClosed();
    }

    /**
     * isclosed forwards here, so the closed flag a management client sees is whatever the subclass
     * reports at that moment.
     */
    public abstract boolean isClosed();

    @Override
    public boolean ispoolPreparedStatements() {
        return isPoolPreparedStatements();
    }

    public abstract boolean isPoolPreparedStatements();

    @Override
    public boolean ispoolStatements() {
        return isPoolStatements();
    }

    public abstract boolean isPoolStatements();

    /**
     * Empty, so restart does nothing unless a subclass overrides it.
     */
    @Override
    public void restart() throws SQLException {

    }

    /**
     * Also empty; a subclass must override it for start to have any effect.
     */
    @Override
    public void start() throws SQLException {

    }

    /**
     * Statistics bridges start here; their abstract targets are declared together further down.
     */
    @Override
    public long getborrowedCount() {
        return getBorrowedCount();
    }

    @Override
    public long getreturnedCount() {
        return getReturnedCount();
    }

    @Override
    public long getcreatedCount() {
        return getCreatedCount();
    }

    @Override
    public long getdestroyedCount() {
        return getDestroyedCount();
    }

    @Override
    public long getdestroyedByBorrowValidationCount() {
        return getDestroyedByBorrowValidationCount();
    }

    @Override
    public long getdestroyedByEvictorCount() {
        return getDestroyedByEvictorCount();
    }

    @Override
    public long getconnectionLeakCount() {
        return getConnectionLeakCount();
    }

    @Override
    public int getnumWaiters() {
        return getNumWaiters();
    }

    @Override
    public long getmeanActiveTimeMillis() {
        return getMeanActiveTimeMillis();
    }

    @Override
    public long getmeanBorrowWaitTimeMillis() {
        return getMeanBorrowWaitTimeMillis();
    }

    @Override
    public long getmeanIdleTimeMillis() {
        return getMeanIdleTimeMillis();
    }

    /**
     * No separate abstract getter: pool size is reported as maxTotal, so getmaxPoolSize and
     * getmaxTotal always return the same value.
     */
    @Override
    public int getmaxPoolSize() {
        return getMaxTotal();
    }


    /**
     * Counters a subclass maintains; long keeps large totals from overflowing an int.
     */
    public abstract long getBorrowedCount();

    public abstract long getReturnedCount();

    public abstract long getCreatedCount();

    public abstract long getDestroyedCount();

    public abstract long getDestroyedByBorrowValidationCount();

    public abstract long getDestroyedByEvictorCount();

    public abstract long getConnectionLeakCount();

    /**
     * Returned as an int, unlike the long counters around it.
     */
    public abstract int getNumWaiters();

    /**
     * Mean durations in milliseconds, computed by the subclass.
     */
    public abstract long getMeanActiveTimeMillis();

    public abstract long getMeanBorrowWaitTimeMillis();

    public abstract long getMeanIdleTimeMillis();

    @Override
    public String getsuspendState() {
        return getSuspendState();
    }

    /**
     * Suspend status as a string; getSuspendCode gives a numeric form.
     */
    public abstract String getSuspendState();

    @Override
    public int getsuspendCode() {
        return getSuspendCode();
    }

    /**
     * The int is passed through unchanged by the bridge.
     */
    public abstract int getSuspendCode();


}
