/*
 * Holds the settings of one pooled JDBC resource as Spring binds them from configuration keys. It
 * only stores values: each getter returns exactly what the matching setter received, and nothing
 * is validated, converted or deciphered in this class. Counts and limits are boxed Integer or
 * Long, so an absent key stays null and can be told apart from zero, while the switches are
 * primitive booleans that always hold a value. A few numbers carry presets of their own, such as a
 * pool size of 32 and an idle timeout of 300.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import com.talvazo.enterprise.web.util.descriptor.besweb.Property;

import java.util.ArrayList;
import java.util.List;


/**
 * A pooled JDBC resource ({@code server.bes.jdbc.*}, {@code server.bes.jdbcx[n].*}) registered in the
 * server's global naming resources. Unset numbers keep the pool's own defaults.
 */
public class BesJdbcResource {

    /** The JNDI name; a resource without a name is not registered. */
    private String name;

    /**
     * True by default, so a resource is enabled as soon as it is configured; only an explicit
     * false turns it off.
     */
    private boolean enabled = true;

    /**
     * Preset to the name of the standard javax.sql.DataSource interface; it stays a string and is
     * not resolved to a class here.
     */
    private String resourceType = "javax.sql.DataSource";

    /**
     * Only the class name is kept; nothing in this bean loads or checks the driver.
     */
    private String driverClassName;

    /**
     * Kept as the raw connection string, with no parsing or checking.
     */
    private String url;

    /**
     * Kept next to the password; neither value is altered on the way in or out.
     */
    private String username;

    /** Plain or ciphered with the configured algorithm. */
    private String password;

    /**
     * Null when the key is absent; a configured 0 is kept as 0, not turned back into null.
     */
    private Integer initialPoolSize;

    private Integer minIdle;

    /**
     * The only pool size with a preset: 32 when the key is absent, and calling
     * setMaxPoolSize(null) removes that preset.
     */
    private Integer maxPoolSize = 32;

    /**
     * A Long, unlike the Integer settings around it, so values beyond Integer.MAX_VALUE can be
     * held.
     */
    private Long maxWaitTimeInMillis;

    /**
     * Stored as plain SQL text; nothing here runs or checks it.
     */
    private String validationQuery;

    /**
     * Boxed, so an absent key stays null while 0 is kept as a real value.
     */
    private Integer validationQueryTimeout;

    /**
     * On by default while testWhileIdle below is off, so out of the box only the borrow check is
     * switched on.
     */
    private boolean testOnBorrow = true;

    private boolean testWhileIdle = false;

    /**
     * Off by default; as a primitive it cannot be left unset.
     */
    private boolean failAllConnection = false;

    /** Seconds. */
    private Integer idleTimeout = 300;

    private Integer maxEvictableIdleTimeout;

    /**
     * Preset to 0 rather than null, so unlike the other Integer limits it has a value even when
     * the key is absent.
     */
    private Integer connectionLeakTimeoutInSeconds = 0;

    private Integer timeBetweenEvictionRunsMillis;

    private Integer numTestsPerEvictionRun;

    /**
     * Null until set; no fetch size is preset here.
     */
    private Integer fetchSize;

    private Integer validateAtmostOncePeriodInSeconds;

    /**
     * Off by default; it is a separate field from poolStatements below, and neither one sets the
     * other.
     */
    private boolean poolPreparedStatements = false;

    private Integer statementCacheSize;

    private Integer statementTimeoutInSeconds;

    private boolean poolStatements = false;

    private Integer maxConnectionAge;

    /**
     * Held as free text, not as an int constant.
     */
    private String isolationLevel;

    private boolean accessToUnderlyingConnectionAllowed = false;

    private boolean enableLeakageRecovery = false;

    /**
     * On by default, although enableLeakageRecovery above is off.
     */
    private boolean logAbandoned = true;

    /**
     * This and rollbackOnReturn below both default to true.
     */
    private boolean enableAutoCommitOnReturn = true;

    private boolean rollbackOnReturn = true;

    private String defaultCatalog;

    /**
     * sqlTrace, logFailed, logSlow and usingTrace all default to false and are independent of each
     * other.
     */
    private boolean sqlTrace = false;

    /**
     * Null until set; nothing here ties it to sqlTrace above.
     */
    private Integer maxQueries;

    private boolean logFailed = false;

    private boolean logSlow = false;

    private boolean usingTrace = false;

    /**
     * One string even where several statements are meant; this bean does not split it.
     */
    private String connectionInitSqls;

    private boolean fairness = false;

    private boolean enableSharingResources = false;

    private boolean asyncCloseConnection = false;

    private boolean abandonedUsageTracking = false;

    private boolean sharingResourcesAfterReturn = false;

    /**
     * True by default, as is lifo; every other flag from fairness to createOnInitialize defaults
     * to false.
     */
    private boolean registryCompatibleMbean = true;

    private boolean lifo = true;

    private boolean createOnInitialize = false;

    /**
     * This and the two standby numbers after it have no preset and stay null until configured.
     */
    private Integer minFailureCountToSuspend;

    private Integer standbySize;

    private Integer standbyLevel;

    /** Further pool properties, applied as they are. */
    private List<Property> properties = new ArrayList<>();

    public String getName() {
        return this.name;
    }

    /**
     * The name is stored as given; nothing here checks it for uniqueness or emptiness.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * True unless an explicit false was bound or set.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getResourceType() {
        return this.resourceType;
    }

    /**
     * Any string is accepted; it is not checked against the preset type.
     */
    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getDriverClassName() {
        return this.driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns the value exactly as set, whether plain or ciphered; this class never deciphers it.
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * Stores the text unchanged, so a ciphered value stays ciphered here.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getInitialPoolSize() {
        return this.initialPoolSize;
    }

    public void setInitialPoolSize(Integer initialPoolSize) {
        this.initialPoolSize = initialPoolSize;
    }

    public Integer getMinIdle() {
        return this.minIdle;
    }

    public void setMinIdle(Integer minIdle) {
        this.minIdle = minIdle;
    }

    /**
     * Returns 32 unless changed, and null only after setMaxPoolSize(null).
     */
    public Integer getMaxPoolSize() {
        return this.maxPoolSize;
    }

    public void setMaxPoolSize(Integer maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    /**
     * Null when unset, since no preset is given.
     */
    public Long getMaxWaitTimeInMillis() {
        return this.maxWaitTimeInMillis;
    }

    public void setMaxWaitTimeInMillis(Long maxWaitTimeInMillis) {
        this.maxWaitTimeInMillis = maxWaitTimeInMillis;
    }

    public String getValidationQuery() {
        return this.validationQuery;
    }

    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }

    public Integer getValidationQueryTimeout() {
        return this.validationQueryTimeout;
    }

    public void setValidationQueryTimeout(Integer validationQueryTimeout) {
        this.validationQueryTimeout = validationQueryTimeout;
    }

    public boolean isTestOnBorrow() {
        return this.testOnBorrow;
    }

    public void setTestOnBorrow(boolean testOnBorrow) {
        this.testOnBorrow = testOnBorrow;
    }

    public boolean isTestWhileIdle() {
        return this.testWhileIdle;
    }

    public void setTestWhileIdle(boolean testWhileIdle) {
        this.testWhileIdle = testWhileIdle;
    }

    public boolean isFailAllConnection() {
        return this.failAllConnection;
    }

    public void setFailAllConnection(boolean failAllConnection) {
        this.failAllConnection = failAllConnection;
    }

    /**
     * Returns 300 unless set, and null only if null was set.
     */
    public Integer getIdleTimeout() {
        return this.idleTimeout;
    }

    public void setIdleTimeout(Integer idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public Integer getMaxEvictableIdleTimeout() {
        return this.maxEvictableIdleTimeout;
    }

    public void setMaxEvictableIdleTimeout(Integer maxEvictableIdleTimeout) {
        this.maxEvictableIdleTimeout = maxEvictableIdleTimeout;
    }

    /**
     * Returns 0, not null, when the key is absent.
     */
    public Integer getConnectionLeakTimeoutInSeconds() {
        return this.connectionLeakTimeoutInSeconds;
    }

    public void setConnectionLeakTimeoutInSeconds(Integer connectionLeakTimeoutInSeconds) {
        this.connectionLeakTimeoutInSeconds = connectionLeakTimeoutInSeconds;
    }

    public Integer getTimeBetweenEvictionRunsMillis() {
        return this.timeBetweenEvictionRunsMillis;
    }

    public void setTimeBetweenEvictionRunsMillis(Integer timeBetweenEvictionRunsMillis) {
        this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
    }

    public Integer getNumTestsPerEvictionRun() {
        return this.numTestsPerEvictionRun;
    }

    public void setNumTestsPerEvictionRun(Integer numTestsPerEvictionRun) {
        this.numTestsPerEvictionRun = numTestsPerEvictionRun;
    }

    public Integer getFetchSize() {
        return this.fetchSize;
    }

    public void setFetchSize(Integer fetchSize) {
        this.fetchSize = fetchSize;
    }

    public Integer getValidateAtmostOncePeriodInSeconds() {
        return this.validateAtmostOncePeriodInSeconds;
    }

    public void setValidateAtmostOncePeriodInSeconds(Integer validateAtmostOncePeriodInSeconds) {
        this.validateAtmostOncePeriodInSeconds = validateAtmostOncePeriodInSeconds;
    }

    /**
     * Reads only the prepared-statement flag; isPoolStatements() reads the other one.
     */
    public boolean isPoolPreparedStatements() {
        return this.poolPreparedStatements;
    }

    public void setPoolPreparedStatements(boolean poolPreparedStatements) {
        this.poolPreparedStatements = poolPreparedStatements;
    }

    public Integer getStatementCacheSize() {
        return this.statementCacheSize;
    }

    public void setStatementCacheSize(Integer statementCacheSize) {
        this.statementCacheSize = statementCacheSize;
    }

    public Integer getStatementTimeoutInSeconds() {
        return this.statementTimeoutInSeconds;
    }

    public void setStatementTimeoutInSeconds(Integer statementTimeoutInSeconds) {
        this.statementTimeoutInSeconds = statementTimeoutInSeconds;
    }

    public boolean isPoolStatements() {
        return this.poolStatements;
    }

    public void setPoolStatements(boolean poolStatements) {
        this.poolStatements = poolStatements;
    }

    public Integer getMaxConnectionAge() {
        return this.maxConnectionAge;
    }

    public void setMaxConnectionAge(Integer maxConnectionAge) {
        this.maxConnectionAge = maxConnectionAge;
    }

    /**
     * Returns the text as bound, or null when unset.
     */
    public String getIsolationLevel() {
        return this.isolationLevel;
    }

    public void setIsolationLevel(String isolationLevel) {
        this.isolationLevel = isolationLevel;
    }

    public boolean isAccessToUnderlyingConnectionAllowed() {
        return this.accessToUnderlyingConnectionAllowed;
    }

    public void setAccessToUnderlyingConnectionAllowed(boolean accessToUnderlyingConnectionAllowed) {
        this.accessToUnderlyingConnectionAllowed = accessToUnderlyingConnectionAllowed;
    }

    public boolean isEnableLeakageRecovery() {
        return this.enableLeakageRecovery;
    }

    public void setEnableLeakageRecovery(boolean enableLeakageRecovery) {
        this.enableLeakageRecovery = enableLeakageRecovery;
    }

    public boolean isLogAbandoned() {
        return this.logAbandoned;
    }

    public void setLogAbandoned(boolean logAbandoned) {
        this.logAbandoned = logAbandoned;
    }

    public boolean isEnableAutoCommitOnReturn() {
        return this.enableAutoCommitOnReturn;
    }

    public void setEnableAutoCommitOnReturn(boolean enableAutoCommitOnReturn) {
        this.enableAutoCommitOnReturn = enableAutoCommitOnReturn;
    }

    /**
     * True unless set to false, the same default as auto-commit on return.
     */
    public boolean isRollbackOnReturn() {
        return this.rollbackOnReturn;
    }

    public void setRollbackOnReturn(boolean rollbackOnReturn) {
        this.rollbackOnReturn = rollbackOnReturn;
    }

    public String getDefaultCatalog() {
        return this.defaultCatalog;
    }

    public void setDefaultCatalog(String defaultCatalog) {
        this.defaultCatalog = defaultCatalog;
    }

    public boolean isSqlTrace() {
        return this.sqlTrace;
    }

    public void setSqlTrace(boolean sqlTrace) {
        this.sqlTrace = sqlTrace;
    }

    public Integer getMaxQueries() {
        return this.maxQueries;
    }

    public void setMaxQueries(Integer maxQueries) {
        this.maxQueries = maxQueries;
    }

    public boolean isLogFailed() {
        return this.logFailed;
    }

    public void setLogFailed(boolean logFailed) {
        this.logFailed = logFailed;
    }

    public boolean isLogSlow() {
        return this.logSlow;
    }

    public void setLogSlow(boolean logSlow) {
        this.logSlow = logSlow;
    }

    public boolean isUsingTrace() {
        return this.usingTrace;
    }

    public void setUsingTrace(boolean usingTrace) {
        this.usingTrace = usingTrace;
    }

    /**
     * Returns the single string as bound, unsplit.
     */
    public String getConnectionInitSqls() {
        return this.connectionInitSqls;
    }

    public void setConnectionInitSqls(String connectionInitSqls) {
        this.connectionInitSqls = connectionInitSqls;
    }

    public boolean isFairness() {
        return this.fairness;
    }

    public void setFairness(boolean fairness) {
        this.fairness = fairness;
    }

    public boolean isEnableSharingResources() {
        return this.enableSharingResources;
    }

    public void setEnableSharingResources(boolean enableSharingResources) {
        this.enableSharingResources = enableSharingResources;
    }

    public boolean isAsyncCloseConnection() {
        return this.asyncCloseConnection;
    }

    public void setAsyncCloseConnection(boolean asyncCloseConnection) {
        this.asyncCloseConnection = asyncCloseConnection;
    }

    public boolean isAbandonedUsageTracking() {
        return this.abandonedUsageTracking;
    }

    public void setAbandonedUsageTracking(boolean abandonedUsageTracking) {
        this.abandonedUsageTracking = abandonedUsageTracking;
    }

    public boolean isSharingResourcesAfterReturn() {
        return this.sharingResourcesAfterReturn;
    }

    public void setSharingResourcesAfterReturn(boolean sharingResourcesAfterReturn) {
        this.sharingResourcesAfterReturn = sharingResourcesAfterReturn;
    }

    public boolean isRegistryCompatibleMbean() {
        return this.registryCompatibleMbean;
    }

    public void setRegistryCompatibleMbean(boolean registryCompatibleMbean) {
        this.registryCompatibleMbean = registryCompatibleMbean;
    }

    public boolean isLifo() {
        return this.lifo;
    }

    public void setLifo(boolean lifo) {
        this.lifo = lifo;
    }

    public boolean isCreateOnInitialize() {
        return this.createOnInitialize;
    }

    public void setCreateOnInitialize(boolean createOnInitialize) {
        this.createOnInitialize = createOnInitialize;
    }

    /**
     * Null until set, like the standby numbers below.
     */
    public Integer getMinFailureCountToSuspend() {
        return this.minFailureCountToSuspend;
    }

    public void setMinFailureCountToSuspend(Integer minFailureCountToSuspend) {
        this.minFailureCountToSuspend = minFailureCountToSuspend;
    }

    public Integer getStandbySize() {
        return this.standbySize;
    }

    public void setStandbySize(Integer standbySize) {
        this.standbySize = standbySize;
    }

    public Integer getStandbyLevel() {
        return this.standbyLevel;
    }

    public void setStandbyLevel(Integer standbyLevel) {
        this.standbyLevel = standbyLevel;
    }

    /**
     * Returns the list itself, so entries added through it change this resource; it is empty, not
     * null, until setProperties is called.
     */
    public List<Property> getProperties() {
        return this.properties;
    }

    /**
     * Replaces the whole list; passing null makes getProperties() return null.
     */
    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }
}
