package com.talvazo.enterprise.jdbc.spring.boot.builder;

import org.apache.tomcat.dbcp.pool2.impl.BaseObjectPoolConfig;

import java.util.Properties;

/**
 * Mutable configuration holder for a pooled data source. Setters store values as given, with three
 * exceptions: blank strings become null for the catalog, driver class name and validation query,
 * and setInitialSize and setMaxTotal also copy their value into initialPoolSize and maxPoolSize.
 * Setters do not check ranges or relations between values, such as minIdle against maxPoolSize.
 * asProperties flattens the bean into string properties.
 */
public class BasicDataSourceBean {
    private String name;
    private String jtaManaged;
    private String resourceType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getJtaManaged() {
        return jtaManaged;
    }

    public void setJtaManaged(String jtaManaged) {
        this.jtaManaged = jtaManaged;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    /**
     * There is no default, so "defaultAutoCommit" stays out of asProperties until a value is set.
     */
    private Boolean defaultAutoCommit = null;

    /**
     * Returns the default auto-commit state of connections created by this pool.
     * Null when not set.
     */
    public Boolean getDefaultAutoCommit() {
        return defaultAutoCommit;
    }

    /**
     * Sets the default auto-commit state of connections created by this pool.
     */
    public void setDefaultAutoCommit(Boolean defaultAutoCommit) {
        this.defaultAutoCommit = defaultAutoCommit;
    }

    /**
     * There is no default, so "defaultReadOnly" stays out of asProperties until a value is set.
     */
    private Boolean defaultReadOnly = null;

    /**
     * Returns the default read-only state of connections created by this pool.
     * Null when not set.
     *
     * @return true if connections are readOnly by default
     */
    public Boolean getDefaultReadOnly() {
        return defaultReadOnly;
    }

    /**
     * Sets the default read-only state of connections created by this pool.
     */
    public void setDefaultReadOnly(Boolean defaultReadOnly) {
        this.defaultReadOnly = defaultReadOnly;
    }

    private String defaultTransactionIsolation;

    /**
     * Gets the default transaction isolation state of connections created by this pool.
     * @return the configured transaction isolation, or null if not set
     * @see java.sql.Connection#TRANSACTION_NONE
     * @see java.sql.Connection#TRANSACTION_READ_COMMITTED
     * @see java.sql.Connection#TRANSACTION_READ_UNCOMMITTED
     * @see java.sql.Connection#TRANSACTION_REPEATABLE_READ
     * @see java.sql.Connection#TRANSACTION_SERIALIZABLE
     */
    public String getDefaultTransactionIsolation() {
        return defaultTransactionIsolation;
    }

    /**
     * <p>Sets the default transaction isolation state for connections created by this pool.</p>
     *
     * <p>Should be one of the following:
     * <ul>
     *  <li> java.sql.Connection.TRANSACTION_NONE</li>
     *  <li> java.sql.Connection.TRANSACTION_READ_COMMITTED</li>
     *  <li> java.sql.Connection.TRANSACTION_READ_UNCOMMITTED</li>
     *  <li> java.sql.Connection.TRANSACTION_REPEATABLE_READ</li>
     *  <li> java.sql.Connection.TRANSACTION_SERIALIZABLE</li>
     * </ul>
     * </p>
     */
    public void setDefaultTransactionIsolation(String defaultTransactionIsolation) {
        this.defaultTransactionIsolation = defaultTransactionIsolation;
    }
    
    /**
     * The field is boxed, so the setter accepts null, which removes the key from asProperties. Any
     * int, including -1, is emitted.
     */
    private Integer statementTimeoutInSeconds = -1;
    
    public Integer getStatementTimeoutInSeconds() {
        return statementTimeoutInSeconds;
    }

    public void setStatementTimeoutInSeconds(Integer statementTimeoutInSeconds) {
        this.statementTimeoutInSeconds = statementTimeoutInSeconds;
    }
    
    /**
     * The field is boxed, so the setter accepts null, which removes the key. The default of 0 is
     * emitted as "0".
     */
    private Integer fetchSize = 0;

    public Integer getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(Integer fetchSize) {
        this.fetchSize = fetchSize;
    }
    
    private String defaultCatalog = null;

    /** Returns the name of the default catalog for connections created from this pool. */
    public String getDefaultCatalog() {
        return defaultCatalog;
    }

    /** Sets the default catalog; blank values are stored as null. */
    public void setDefaultCatalog(String defaultCatalog) {
        // Blank means null or whitespace only. "  " is stored as null, while " x " is stored
        // untrimmed. A null catalog is left out of asProperties.
        if (defaultCatalog != null && defaultCatalog.trim().length() > 0) {
            this.defaultCatalog = defaultCatalog;
        } else {
            this.defaultCatalog = null;
        }
    }
    
    /**
     * Boolean fields that start with a value are always emitted as "true" or "false" unless a
     * setter stores null.
     */
    private Boolean cacheState = true;

    /**
     * Returns the cacheState property.
     * @return true if the cacheState property is enabled; false otherwise
     */
    public Boolean getCacheState() {
        return cacheState;
    }

    /**
     * Set the value of the cacheState property.
     * @param cacheState The new cacheState value
     */
    public void setCacheState(Boolean cacheState) {
        this.cacheState = cacheState;
    }

    private Boolean useDriverForState = false;

    /** Returns the useDriverForState property. */
    public Boolean getUseDriverForState() {
        return useDriverForState;
    }

    /** Sets the useDriverForState property. */
    public void setUseDriverForState(Boolean useDriverForState) {
        this.useDriverForState = useDriverForState;
    }

    private String driverClassName = null;

    /** Returns the jdbc driver class name. */
    public String getDriverClassName() {
        return driverClassName;
    }

    /** Sets the jdbc driver class name; blank values are stored as null. */
    public void setDriverClassName(String driverClassName) {
        // Same blank rule as the catalog. A blank driver class name is stored as null and is then
        // left out of asProperties.
        if (driverClassName != null && driverClassName.trim().length() > 0) {
            this.driverClassName = driverClassName;
        } else {
            this.driverClassName = null;
        }
    }
     
    private Boolean lifo = true;

    /**
     * Returns the value of the lifo property.
     * @return true if connections should act as a LIFO queue
     */
    public Boolean getLifo() {
        return lifo;
    }

    /**
     * Sets the value of the lifo property. If true,
     * connections will be allocated from the head of the
     * queue of idle connections and will be returned to
     * the head of the queue. If false, connections will
     * be allocated from the tail and returned to the tail.
     *
     * @param lifo The new value for the lifo property
     */
    public void setLifo(Boolean lifo) {
        this.lifo = lifo;
    }
    
    /** The maximum number of active connections that can be allocated from this pool at the
     * same time. */
    private  int maxPoolSize = 32;
    public int getMaxPoolSize() {
        return maxPoolSize;
    }
    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    /**
     * The maximum number of active connections that can remain idle in the
     * pool, without extra ones being released, or negative for no limit.
     */
    private  int maxIdle = -1;
    /**
     * The default of -1 means no limit and is emitted as "-1".
     */
    public int getMaxIdle() {
        return maxIdle;
    }
    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    /**
     * The target for the minimum number of idle connections to maintain in
     * the pool.
     * @see #setTimeBetweenEvictionRunsMillis
     */
    private  int minIdle = 8;
    public int getMinIdle() {
        return minIdle;
    }
    public void setMinIdle(int minIdle) {
        this.minIdle = minIdle;
    }

    /**
     * The initial number of connections that are created when the pool
     * is started.
     */
    private  int initialPoolSize = 8;
    public int getInitialPoolSize() {
        return initialPoolSize;
    }

    public void setInitialPoolSize(int initialPoolSize) {
        this.initialPoolSize = initialPoolSize;
    }

    /** The maximum time in milliseconds to wait for a connection. */
    private  long maxWaitTimeInMillis = 60000L;
    /**
     * The default is 60000 ms, which is 60 seconds.
     */
    public long getMaxWaitTimeInMillis() {
        return maxWaitTimeInMillis;
    }
    public void setMaxWaitTimeInMillis(long maxWaitTimeInMillis) {
        this.maxWaitTimeInMillis = maxWaitTimeInMillis;
    }

    /** When <tt>true</tt>, the statement pool created by this configuration will also pool PreparedStatements.
     * Note that the same connection will thus get the same PreparedStatement over multiple allocations,
     * i.e. calling <tt>connection.prepareStatement(...)</tt> multiple times may return the same statement
     * over and over.
     *
     * @see #setStatementCacheSize(int)
     */
    private Boolean poolPreparedStatements = false;
    public Boolean isPoolPreparedStatements() {
        return poolPreparedStatements;
    }
    public void setPoolPreparedStatements(Boolean poolingStatements) {
        this.poolPreparedStatements = poolingStatements;
    }

    /** When <tt>true</tt>, the statement pool created by this configuration will also pool standard Statements.
     * Note that the same connection will thus get the same Statement over multiple allocations,
     * i.e. calling <tt>connection.createStatement(...)</tt> multiple times may return the same statement
     * over and over.
     * @see #setStatementCacheSize(int)
     */
    private Boolean poolStatements = false;

    /**
     * Is statement pooling enabled?
     * @return <code>true</code> if statement pooling is enabled
     */
    public Boolean isPoolStatements() {
        return poolStatements;
    }
    /**
     * Enables statement pooling.
     * @param poolStatements true to enable statement pooling
     */
    public void setPoolStatements(Boolean poolStatements) {
        this.poolStatements = poolStatements;
    }
    
    /** The maximum number of open statements that can be allocated from the statement pool at the same time,
     * or zero for no limit.
     */
    private int statementCacheSize = 10;
    /**
     * The default is 10. The field comment reads zero as no limit, and asProperties emits any
     * value other than MIN_VALUE, including 0.
     */
    public int getStatementCacheSize() {
        return statementCacheSize;
    }
    public void setStatementCacheSize(int maxOpenStatements) {
        this.statementCacheSize = maxOpenStatements;
    }
    
    private Boolean testOnCreate = false;
    /**
     * Returns the value of the testOnCreate property.
     *
     * @return true if objects created for the pool
     * will be validated before being first used.
     */
    public Boolean getTestOnCreate() {
        return testOnCreate;
    }

    /**
     * Sets the testOnCreate property. This property determines
     * whether or not the pool will validate objects immediately after
     * they are created by the pool
     * prior to making them available for use.
     *
     * @param testOnCreate The new testOnCreate property value.
     */
    public void setTestOnCreate(Boolean testOnCreate) {
        this.testOnCreate = testOnCreate;
    }

    private Boolean testOnBorrow = true;

    /**
     * Returns the value of the testOnBorrow property.
     * @return true if objects are validated before being borrowed
     * from the pool.
     */
    public Boolean getTestOnBorrow() {
        return testOnBorrow;
    }

    /**
     * Sets the testOnBorrow property. This property determines
     * whether or not the pool will validate objects before they
     * are borrowed from the pool.
     *
     * @param testOnBorrow The new testOnBorrow property value.
     */
    public void setTestOnBorrow(Boolean testOnBorrow) {
        this.testOnBorrow = testOnBorrow;
    }

    private Boolean testOnReturn = false;

    /**
     * Returns the value of the testOnReturn property.
     * @return true if objects are validated before being returned
     * to the pool.
     */
    public Boolean getTestOnReturn() {
        return testOnReturn;
    }

    /**
     * Sets the testOnReturn property. This property determines
     * whether or not the pool will validate objects before they
     * are returned to the pool.
     * @param testOnReturn The new testOnReturn property value.
     */
    public void setTestOnReturn(Boolean testOnReturn) {
        this.testOnReturn = testOnReturn;
    }

    /**
     * The number of milliseconds to sleep between runs of the
     * idle object evictor thread.
     * When non-positive, no idle object evictor thread will be
     * run.
     */
    private long timeBetweenEvictionRunsMillis = -1L;

    /**
     * The default of -1 is non-positive and is emitted as "-1".
     */
    public long getTimeBetweenEvictionRunsMillis() {
        return timeBetweenEvictionRunsMillis;
    }

    /**
     * Sets the number of milliseconds to sleep between runs of the
     * idle object evictor thread.
     * <ul>
     * <li> When positive, the idle object evictor thread starts.</li>
     * <li> When non-positive, no idle object evictor thread runs.
     * </li>
     * </ul>
     */
    public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
        this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
    }

    /**
     * The number of objects to examine during each run of the
     * idle object evictor thread (if any).
     */
    private int numTestsPerEvictionRun = 3;

    public int getNumTestsPerEvictionRun() {
        return numTestsPerEvictionRun;
    }

    public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
        this.numTestsPerEvictionRun = numTestsPerEvictionRun;
    }

    /**
    * The amount of time in milliseconds an object may sit idle in the pool
    * before it is eligible for eviction by the idle object evictor
    * (if any).
    *
    * @see #setTimeBetweenEvictionRunsMillis
    */
    private long maxEvictableIdleTimeout = 25200000L;

    /**
     * The default is 25200000 ms, which is 7 hours.
     */
    public long getMaxEvictableIdleTimeout() {
        return maxEvictableIdleTimeout;
    }

    public void setMaxEvictableIdleTimeout(long maxEvictableIdleTimeout) {
        this.maxEvictableIdleTimeout = maxEvictableIdleTimeout;
    }
    
    /**
     * The idle timeout for connections, in seconds.
     */
    private  int idleTimeout = 300;

    /**
     * Set the timeout for connections and destroy the ones that 
     * have been idle for more than the timeout. Timeout in seconds. Zero means no idle timeout.
     */
    public void setIdleTimeout( int idleTimeout ) {
        this.idleTimeout = idleTimeout;
    }
    
    /**
     * This value is in seconds, unlike the millisecond timeouts above. The default of 300 is 5
     * minutes.
     */
    public int getIdleTimeout() {
        return this.idleTimeout;
    }


    /**
     * The default comes from BaseObjectPoolConfig. If the setter is given null, the key is left
     * out of asProperties.
     */
    private String evictionPolicyClassName = BaseObjectPoolConfig.DEFAULT_EVICTION_POLICY_CLASS_NAME;

    public String getEvictionPolicyClassName() {
        return evictionPolicyClassName;
    }

    /**
     * Sets the name of the eviction policy implementation that is
     * used by this pool.
     * @param evictionPolicyClassName the fully qualified class name of the
     * eviction policy implementation
     *
     * @see #getEvictionPolicyClassName()
     */
    public void setEvictionPolicyClassName(String evictionPolicyClassName) {
        this.evictionPolicyClassName = evictionPolicyClassName;
    }

    private Boolean testWhileIdle = false;

    /**
     * Returns the value of the testWhileIdle property. If true,
     * objects examined by the idle object evictor thread will be
     * validated.
     */
    public Boolean getTestWhileIdle() {
        return testWhileIdle;
    }

    /**
     * Sets the testWhileIdle property.
     */
    public void setTestWhileIdle(Boolean testWhileIdle) {
        this.testWhileIdle = testWhileIdle;
    }

    /**
     * Because the field is volatile, a write from one thread is seen by later reads in other
     * threads without locking. The non-volatile fields have no such guarantee.
     */
    private volatile String password = null;

    /** Returns the password used when creating new connections. */
    public String getPassword() {
        return password;
    }

    /** Sets the password. */
    public void setPassword(String password) {
        this.password = password;
    }

    private String url = null;

    /** Returns the JDBC connection URL used to create new connections. */
    public String getUrl() {
        return url;
    }

    /** Sets the JDBC connection URL. */
    public void setUrl(String url) {
        this.url = url;
    }

    private String username = null;

    /** Returns the user name used when creating new connections. */
    public String getUsername() {
        return username;
    }

    /** Sets the user name. */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * This field is volatile like password. The blank-to-null rule in the setter applies before
     * the value becomes visible.
     */
    private volatile String validationQuery = null;

    /**
     * The SQL query that will be used to validate connections from this pool
     * before returning them to the caller.
     */
    public String getValidationQuery() {
        return validationQuery;
    }

    /** Sets the validation query; blank values are stored as null. */
    public void setValidationQuery(String validationQuery) {
        // Same blank rule. A blank query is stored as null, so the "validationQuery" key appears
        // only for a query with visible text.
        if (validationQuery != null && validationQuery.trim().length() > 0) {
            this.validationQuery = validationQuery;
        } else {
            this.validationQuery = null;
        }
    }

    private int validationQueryTimeout = 0;

    /** Timeout in seconds before connection validation queries fail. */
    public int getValidationQueryTimeout() {
        return validationQueryTimeout;
    }

    /**
     * Timeout in seconds before connection validation queries fail.
     */
    public void setValidationQueryTimeout(int timeout) {
        validationQueryTimeout = timeout;
    }

    /**
     * The default is 120 seconds. This property is separate from
     * validateAtmostPeriodInMilliSeconds and both can be emitted together. This one is emitted
     * unless it is MIN_VALUE, while the millisecond one is emitted only after it has been set.
     */
    private int validateAtmostOncePeriodInSeconds = 120;

    public int getValidateAtmostOncePeriodInSeconds() {
        return validateAtmostOncePeriodInSeconds;
    }
    /**
     * Number of seconds when the connection validating is IGNORED
     * @param validateAtmostOncePeriodInSeconds seconds to skip validating connection
     */
    public void setValidateAtmostOncePeriodInSeconds(int validateAtmostOncePeriodInSeconds) {
        this.validateAtmostOncePeriodInSeconds = validateAtmostOncePeriodInSeconds;
    }
    
    private Boolean matchConnections = false;

    /**
     * Sets whether the pool has to match connections. Defaults to false.
     */
    public void setMatchConnections(Boolean matchConnections) {
        this.matchConnections = matchConnections;
    }

    public Boolean isMatchConnections() {
        return matchConnections;
    }

    private Boolean createOnInitialize = false;

    public void setCreateOnInitialize(Boolean createOnInitialize) {
        this.createOnInitialize = createOnInitialize;
    }

    /**
     * @return <code>true</code> if {@link #connectionInitSqls} should be initialized for connections on initialization of connection pool.
     */
    public Boolean getCreateOnInitialize() {
        return createOnInitialize;
    }

    private String connectionInitSqls;

    public String getConnectionInitSqls() {
        return connectionInitSqls;
    }

    /**
     * SQLs executed when initializing a connection created by this pool.
     * @param connectionInitSqls the initialization SQLs
     */
    public void setConnectionInitSqls(String connectionInitSqls) {
        this.connectionInitSqls = connectionInitSqls;
    }

    private Boolean accessToUnderlyingConnectionAllowed = false;

    /**
     * @return true if access to the underlying connection is allowed,
     *  false otherwise. The default is false.
     */
    public Boolean isAccessToUnderlyingConnectionAllowed() {
        return accessToUnderlyingConnectionAllowed;
    }

    /**
     * @param allow Access to the underlying connection is granted when true.
     */
    public void setAccessToUnderlyingConnectionAllowed(Boolean allow) {
        this.accessToUnderlyingConnectionAllowed = allow;
    }

    private long maxConnectionAge = 0;

    public long getMaxConnectionAge() {
        return maxConnectionAge;
    }

    private Boolean logExpiredConnections = true;

    /**
     * @return <code>true</code> if expired connections are logged.
     */
    public Boolean getLogExpiredConnections() {
        return logExpiredConnections;
    }

    public void setLogExpiredConnections(Boolean logExpiredConnections) {
        this.logExpiredConnections = logExpiredConnections;
    }

    /**
     * The default of 0 is emitted as "0". Any long except Long.MIN_VALUE is emitted as given.
     */
    public void setMaxConnectionAge( long maxConnectionAge ) {
        this.maxConnectionAge = maxConnectionAge;
    }

    private String jmxName = null;

    public String getJmxName() {
        return jmxName;
    }

    public void setJmxName(String jmxName) {
        this.jmxName = jmxName;
    }

    private Boolean enableAutoCommitOnReturn = true;

    public Boolean getEnableAutoCommitOnReturn() {
        return enableAutoCommitOnReturn;
    }

    /**
     * Sets the value of the enableAutoCommitOnReturn property.
     * @param enableAutoCommitOnReturn new property value
     * @see #getEnableAutoCommitOnReturn
     */
    public void setEnableAutoCommitOnReturn(Boolean enableAutoCommitOnReturn) {
        this.enableAutoCommitOnReturn = enableAutoCommitOnReturn;
    }

    private Boolean rollbackOnReturn = true;

    public Boolean getRollbackOnReturn() {
        return rollbackOnReturn;
    }

    /**
     * @param rollbackOnReturn new property value
     * @see #getRollbackOnReturn()
     */
    public void setRollbackOnReturn(Boolean rollbackOnReturn) {
        this.rollbackOnReturn = rollbackOnReturn;
    }
    
    private Boolean sqlTrace = false;

    public Boolean getSqlTrace() {
        return sqlTrace;
    }

    public void setSqlTrace(Boolean sqlTrace) {
        this.sqlTrace = sqlTrace;
    }

    private int maxQueries = 1000; 

    public int getMaxQueries() {
        return maxQueries;
    }

    public void setMaxQueries(int maxQueries) {
        this.maxQueries = maxQueries;
    }
    
    private Boolean logSlow = false;

    public Boolean getLogSlow() {
        return logSlow;
    }

    public void setLogSlow(Boolean logSlow) {
        this.logSlow = logSlow;
    }

    private Boolean logFailed = false;

    public Boolean getLogFailed() {
        return logFailed;
    }

    public void setLogFailed(Boolean logFailed) {
        this.logFailed = logFailed;
    }
    
    /**
     * Threshold for slow query 
     */
    private long slowSqlThreshold = 1000L;

    /**
     * @return the slow query threshold in milli-seconds
     * @see #slowSqlThreshold
     */
    public long getSlowSqlThreshold() {
        return slowSqlThreshold;
    }

    /**
     * Sets the threshold in milli-seconds for query being considered slow
     * @param slowSqlThreshold
     */
    public void setSlowSqlThreshold(long slowSqlThreshold) {
        this.slowSqlThreshold = slowSqlThreshold;
    }
    
    /**
     * SQL codes for error conditions that indicate the Connection is disconnected.The default is empty.
     */
    private String disconnectionSqlCodes;

    public String getDisconnectionSqlCodes() {
        return disconnectionSqlCodes;
    }

    public void setDisconnectionSqlCodes(String disconnectionSqlCodes) {
        this.disconnectionSqlCodes = disconnectionSqlCodes;
    }
    
    /**
     * There is no initializer, so this key stays out of asProperties until a value is set. The
     * same holds for registryCompatibleMbean, fastFailValidation, usingTrace and
     * abandonedUsageTracking.
     */
    private Boolean failAllConnection;
    public void setFailAllConnection(Boolean failAllConnection) {
        this.failAllConnection = failAllConnection;
    }
    public Boolean getFailAllConnection(){
        return this.failAllConnection;
    }
    
    private Boolean registryCompatibleMbean;
    /**
     * Get the configuration of registryCompatibleMbean.
     * @return <code>true</code> if the configuration of registry compatibility is enabled
     */
    public Boolean getRegistryCompatibleMbean() {
        return registryCompatibleMbean;
    }

    /**
     * Sets the configuration of registry compatibility
     * @param registryCompatibleMbean true to enable registry compatibility
     */
    public void setRegistryCompatibleMbean(Boolean registryCompatibleMbean) {
        this.registryCompatibleMbean = registryCompatibleMbean;
    }
    
    private Boolean fastFailValidation;
    /**
     * Get the configuration of fastFailValidation
     */
    public Boolean getFastFailValidation() {
        return fastFailValidation;
    }
    /**
     * Sets the configuration of fastFailValidation
     */
    public void setFastFailValidation(Boolean fastFailValidation){
        this.fastFailValidation = fastFailValidation;
    }
    
    
    private Boolean usingTrace;
    /**
     * Whether entry of get connection and add traceId for each active connection
     */
    public void setUsingTrace(Boolean usingTrace){
        this.usingTrace = usingTrace;
    }
    public Boolean getUsingTrace(){
        return usingTrace;
    }

    private Boolean enableSharingResources = false;
    
    /**
     * For Connection borrowed from the pool,
     * whether the same Connection is returned if it has been borrowed in the same thread 
     * @return <code>true</code> if sharing is enabled
     */
    public Boolean isEnableSharingResources() {
        return enableSharingResources;
    }
    /**
     * Sets whether the same Connection is returned if it has been borrowed in the same thread
     * @param enableSharingResources true to enable sharing
     */
    public void setEnableSharingResources(Boolean enableSharingResources) {
        this.enableSharingResources = enableSharingResources;
    }
    
    private String connectionProperties;
    public String getConnectionProperties() {
        return this.connectionProperties;
    }

    /**
     * Sets the connection properties that will be sent to our JDBC driver when establishing
     * new connections. The default value is null.
     * @param connectionProperties the connection properties used when creating new connections
     */
    public void setConnectionProperties(String connectionProperties) {
        this.connectionProperties = connectionProperties;
    }
    
    /**
     * If set, enable possible leakage connection recovery
     */
    private Boolean enableLeakageRecovery = false;
    
    public void setEnableLeakageRecovery(Boolean enableLeakageRecovery){
        this.enableLeakageRecovery = enableLeakageRecovery;
    }
    
    public Boolean getEnableLeakageRecovery(){
        return  this.enableLeakageRecovery;
    }

    /**
     * check possible leakage connection. If never return or close, it will be forced closed if enableLeakageRecovery is set true.
     * 0 means disable 
     */
    private int connectionLeakTimeoutInSeconds = 0;  //disable leakage check
    /**
     * The default of 0 is emitted as "0". The field comment reads it as disabled.
     */
    public int getConnectionLeakTimeoutInSeconds(){
        return this.connectionLeakTimeoutInSeconds;
    }
    
    public void setConnectionLeakTimeoutInSeconds(int connectionLeakTimeoutInSeconds){
        this.connectionLeakTimeoutInSeconds = connectionLeakTimeoutInSeconds;
    }
    
    //log any potential connection leakage for diagnostics
    private Boolean logAbandoned = false;

    /**
     * Whether potential connection leakage is logged.
     */
    public Boolean getLogAbandoned() {
        return logAbandoned;
    }

    public void setLogAbandoned(Boolean logAbandoned) {
        this.logAbandoned = logAbandoned;
    }

    /**
     * Number of failures on the pool to suspend
     */
    private Integer minFailureCountToSuspend;

    public Integer getMinFailureCountToSuspend() {
        return minFailureCountToSuspend;
    }

    public void setMinFailureCountToSuspend(Integer minFailureCountToSuspend) {
        this.minFailureCountToSuspend = minFailureCountToSuspend;
    }

    /**
     * Size of the standby encompassing backup pools to failover in case of suspension
     */
    private Integer standbySize;

    public Integer getStandbySize() {
        return standbySize;
    }

    public void setStandbySize(Integer standbySize) {
        this.standbySize = standbySize;
    }

    /**
     * Standby level used to pick failover pools
     */
    private Integer standbyLevel;

    public Integer getStandbyLevel() {
        return standbyLevel;
    }

    /**
     * Counter measure in the event of failure to try to pick the nearest pools first
     * for failover and so on as per the standby level setting. Level 0
     * means pure randomization whereas level 1 would signify neighborhood, level 2
     *  a neighborhood that is contained in the parent neighborhood, and so on. 
     * @param standbyLevel the standby level
     */
    public void setStandbyLevel(Integer standbyLevel) {
        this.standbyLevel = standbyLevel;
    }
    
    private Boolean asyncCloseConnection = true;
    /**
     * Whether the connection will be closed asynchronously
     * @param asyncCloseConnection true to close connections asynchronously
     */
    public void setAsyncCloseConnection(Boolean asyncCloseConnection){
        this.asyncCloseConnection = asyncCloseConnection;
    }
    public Boolean getAsyncCloseConnection(){
        return this.asyncCloseConnection;
    }
    
    private Boolean abandonedUsageTracking;

    /**
     * Whether this datasource tracks the usage of the connections.
     * @return true, if the datasource tracks the usage of the connections.
     */
    public Boolean getAbandonedUsageTracking() {
        return abandonedUsageTracking;
    }

    /**
     * Set whether to enable abandoned connection tracking
     * @param abandonedUsageTracking whether to enable abandoned connection tracking
     */
    public void setAbandonedUsageTracking(Boolean abandonedUsageTracking) {
        this.abandonedUsageTracking = abandonedUsageTracking;
    }
    
    private Boolean sharingResourcesAfterReturn = true;

    /**
     * whether the cached connection in the same thread should be returned 
     * @return whether the cached connection should be returned.
     */
    public Boolean getSharingResourcesAfterReturn(){
        return this.sharingResourcesAfterReturn;
    }

    /**
     * Set whether the cached connection in the same thread should be returned
     * @param sharingResourcesAfterReturn whether the cached connection should be returned
     */
    public void setSharingResourcesAfterReturn(Boolean sharingResourcesAfterReturn) {
        this.sharingResourcesAfterReturn = sharingResourcesAfterReturn;
    }
    
    /**
     * Null until set. Only the copy held in initialPoolSize is ever emitted.
     */
    private Integer initialSize;

    public Integer getInitialSize() {
        return initialSize;
    }

    /** Sets the initial size; a non-null value also sets the initial pool size. */
    public void setInitialSize(Integer initialSize) {
        // initialPoolSize is overwritten only for a non-null value, so whichever of setInitialSize
        // and setInitialPoolSize runs last decides the "initialPoolSize" that asProperties emits.
        // For example, setInitialSize(4) followed by setInitialPoolSize(10) leaves initialSize at
        // 4 and initialPoolSize at 10. Passing null clears initialSize and leaves initialPoolSize
        // unchanged.
        if(initialSize != null){
            this.initialPoolSize = initialSize;
        }
        this.initialSize = initialSize;
    }

    /**
     * Null until set. Only the copy held in maxPoolSize is ever emitted.
     */
    private Integer maxTotal;

    public Integer getMaxTotal() {
        return maxTotal;
    }

    /** Sets the max total; a non-null value also sets the max pool size. */
    public void setMaxTotal(Integer maxTotal) {
        // Same precedence as setInitialSize. setMaxTotal(50) makes maxPoolSize 50, a later
        // setMaxPoolSize(20) makes it 20, and setMaxTotal(null) leaves it as it was.
        if(maxTotal != null){
            this.maxPoolSize = maxTotal;
        }
        this.maxTotal = maxTotal;
    }
    
    /**
     * The number of milliseconds doing connection validating is IGNORED
     */
    private Integer validateAtmostPeriodInMilliSeconds;
    /**
     * This value is null until set, so its key is absent by default. Setting it does not change
     * validateAtmostOncePeriodInSeconds.
     */
    public Integer getValidateAtmostPeriodInMilliSeconds() {
        return validateAtmostPeriodInMilliSeconds;
    }
    
    /**
     * Sets the number of milliseconds during which connection validating is ignored
     * @param validateAtmostPeriodInMilliSeconds milliseconds to skip validating connection
     */
    public void setValidateAtmostPeriodInMilliSeconds(Integer validateAtmostPeriodInMilliSeconds){
        this.validateAtmostPeriodInMilliSeconds = validateAtmostPeriodInMilliSeconds;
    }
    
    /**
     * Collects the configured values as string properties. Null values and
     * numeric values equal to MIN_VALUE are left out.
     * @return the properties
     */
    public Properties asProperties(){
        
        // Properties is a Hashtable, so put with a null value throws NullPointerException. That is
        // why every entry below is guarded by a null check, and why an unset value leaves its key
        // absent instead of mapping it to an empty string. A Hashtable keeps no insertion order,
        // so the order of the puts here does not set the order in which keys are iterated.
        Properties properties = new Properties();
        
        
        String name = this.getName();
        if(name != null){
            // Strings are put directly, and booleans and numbers go through String.valueOf. Every
            // value in the result is therefore a String, which Properties.getProperty needs in
            // order to return it.
            properties.put("name", name);
        }
        
        String jtaManaged= this.getJtaManaged();
        if(jtaManaged != null){
            properties.put("jtaManaged", jtaManaged);
        }
        
        String resourceType = this.getResourceType();
        if(resourceType != null){
            properties.put("resourceType", resourceType);
        }
        
        Boolean defaultAutoCommit = this.getDefaultAutoCommit();
        if( defaultAutoCommit != null ){
            properties.put("defaultAutoCommit", String.valueOf(defaultAutoCommit));
        }
        
        Boolean defaultReadOnly = this.getDefaultReadOnly();
        if( defaultReadOnly != null ){
            properties.put("defaultReadOnly", String.valueOf(defaultReadOnly));
        }
        
        
        String defaultTransactionIsolation = this.getDefaultTransactionIsolation();
        if( defaultTransactionIsolation != null ){
            // This key is "isolationLevel", not the property name; every other key matches its
            // property name. The string is copied as given and is not mapped to the int constants
            // of java.sql.Connection.
            properties.put("isolationLevel", String.valueOf(defaultTransactionIsolation));
        }
        
        String defaultCatalog = this.getDefaultCatalog();
        if(defaultCatalog!=null){
            properties.put("defaultCatalog", String.valueOf(defaultCatalog));
        }
        
        Boolean cacheState = this.getCacheState();
        if( cacheState != null ){
            properties.put("cacheState", String.valueOf(cacheState));
        }
        
        Boolean useDriverForState = this.getUseDriverForState();
        if( useDriverForState != null ){
            properties.put("useDriverForState", String.valueOf(useDriverForState));
        }
        
        String driverClassName = this.getDriverClassName();
        if(driverClassName!=null){
            properties.put("driverClassName", String.valueOf(driverClassName));
        }
        
        Boolean lifo = this.getLifo();
        if(lifo!=null){
            properties.put("lifo", String.valueOf(lifo));
        }
        
        // maxTotal is never emitted as its own key. It reaches the result only through the value
        // it copied into maxPoolSize.
        int maxPoolSize = this.getMaxPoolSize();
        // A primitive cannot be null, so Integer.MIN_VALUE serves as the marker for leaving a key
        // out. Every default and every ordinary value, including -1 and 0, is emitted.
        if(maxPoolSize!=Integer.MIN_VALUE){
            properties.put("maxPoolSize", String.valueOf(maxPoolSize));
        }
        
        int maxIdle = this.getMaxIdle();
        if(maxIdle!=Integer.MIN_VALUE){
            properties.put("maxIdle", String.valueOf(maxIdle));
        }
        
        int minIdle = this.getMinIdle();
        if(minIdle!=Integer.MIN_VALUE){
            properties.put("minIdle", String.valueOf(minIdle));
        }
        
        // initialSize is never emitted as its own key. It reaches the result only through the
        // value it copied into initialPoolSize.
        int initialPoolSize = this.getInitialPoolSize();
        if(initialPoolSize!=Integer.MIN_VALUE){
            properties.put("initialPoolSize", String.valueOf(initialPoolSize));
        }
        
        long maxWaitTimeInMillis = this.getMaxWaitTimeInMillis();
        // Long fields use Long.MIN_VALUE as the marker in the same way. With the default this
        // emits "60000".
        if(maxWaitTimeInMillis!=Long.MIN_VALUE){
            properties.put("maxWaitTimeInMillis", String.valueOf(maxWaitTimeInMillis));
        }
        
        Boolean testOnCreate = this.getTestOnCreate();
        if(testOnCreate!=null){
            properties.put("testOnCreate", String.valueOf(testOnCreate));
        }
        
        Boolean testOnBorrow = this.getTestOnBorrow();
        if(testOnBorrow!=null){
            properties.put("testOnBorrow", String.valueOf(testOnBorrow));
        }
        
        Boolean testOnReturn = this.getTestOnReturn();
        if(testOnReturn!=null){
            properties.put("testOnReturn", String.valueOf(testOnReturn));
        }
        
        long timeBetweenEvictionRunsMillis = this.getTimeBetweenEvictionRunsMillis();
        if(timeBetweenEvictionRunsMillis!=Long.MIN_VALUE){
            properties.put("timeBetweenEvictionRunsMillis", String.valueOf(timeBetweenEvictionRunsMillis));
        }
        
        int numTestsPerEvictionRun = this.getNumTestsPerEvictionRun();
        if(numTestsPerEvictionRun!=Integer.MIN_VALUE){
            properties.put("numTestsPerEvictionRun", String.valueOf(numTestsPerEvictionRun));
        }
        
        long maxEvictableIdleTimeout = this.getMaxEvictableIdleTimeout();
        if(maxEvictableIdleTimeout!=Long.MIN_VALUE){
            properties.put("maxEvictableIdleTimeout", String.valueOf(maxEvictableIdleTimeout));
        }
        
        int idleTimeout = this.getIdleTimeout();
        if(idleTimeout!=Integer.MIN_VALUE){
            properties.put("idleTimeout", String.valueOf(idleTimeout));
        }
        
        // The default is never null, so this key is present unless the setter has stored null.
        String evictionPolicyClassName = this.getEvictionPolicyClassName();
        if(evictionPolicyClassName!=null){
            properties.put("evictionPolicyClassName", evictionPolicyClassName);
        }
        
        Boolean testWhileIdle = this.getTestWhileIdle();
        if(testWhileIdle!=null){
            properties.put("testWhileIdle", String.valueOf(testWhileIdle));
        }
        
        // The password is copied verbatim, like the other strings, so the returned Properties
        // holds it as plain text.
        String password = this.getPassword();
        if(password!=null){
            properties.put("password", password);
        }
        
        String url = this.getUrl();
        if(url!=null){
            properties.put("url", url);
        }
        
        String username= this.getUsername();
        if(username!=null){
            properties.put("username", username);
        }
        
        String validationQuery = this.getValidationQuery();
        if(validationQuery!=null){
            properties.put("validationQuery", validationQuery);
        }
        
        int validationQueryTimeout = this.getValidationQueryTimeout();
        if(validationQueryTimeout!=Integer.MIN_VALUE){
            properties.put("validationQueryTimeout", String.valueOf(validationQueryTimeout));
        }
        
        Boolean accessToUnderlyingConnectionAllowed = this.isAccessToUnderlyingConnectionAllowed();
        if(accessToUnderlyingConnectionAllowed!=null){
            properties.put("accessToUnderlyingConnectionAllowed", String.valueOf(accessToUnderlyingConnectionAllowed));
        }
        
        Boolean enableLeakageRecovery = this.getEnableLeakageRecovery();
        if(enableLeakageRecovery!=null){
            properties.put("enableLeakageRecovery", String.valueOf(enableLeakageRecovery));
        }
        
        int connectionLeakTimeoutInSeconds = this.getConnectionLeakTimeoutInSeconds();
        if(connectionLeakTimeoutInSeconds!=Integer.MIN_VALUE){
            properties.put("connectionLeakTimeoutInSeconds", String.valueOf(connectionLeakTimeoutInSeconds));
        }
        
        Boolean logAbandoned = this.getLogAbandoned();
        if(logAbandoned!=null){
            properties.put("logAbandoned", String.valueOf(logAbandoned));
        }
        
        Boolean poolPreparedStatements = this.isPoolPreparedStatements();
        if(poolPreparedStatements!=null){
            properties.put("poolPreparedStatements", String.valueOf(poolPreparedStatements));
        }
        
        Boolean poolStatements = this.isPoolStatements();
        if(poolStatements!=null){
            properties.put("poolStatements", String.valueOf(poolStatements));
        }
        
        int statementCacheSize = this.getStatementCacheSize();
        if(statementCacheSize!=Integer.MIN_VALUE){
            properties.put("statementCacheSize", String.valueOf(statementCacheSize));
        }
        
        // The string is copied as one value. It is not split into separate statements here.
        String connectionInitSqls = this.getConnectionInitSqls();
        if(connectionInitSqls!=null){
            properties.put("connectionInitSqls", connectionInitSqls);
        }
        
        // The string is copied as one value and is not parsed into key-value pairs here.
        String connectionProperties = this.getConnectionProperties();
        if(connectionProperties!=null){
            properties.put("connectionProperties", connectionProperties);
        }
        
        long maxConnectionAge = this.getMaxConnectionAge();
        if(maxConnectionAge!=Long.MIN_VALUE){
            properties.put("maxConnectionAge", String.valueOf(maxConnectionAge));
        }
        
        Boolean logExpiredConnections = this.getLogExpiredConnections();
        if(logExpiredConnections!=null){
            properties.put("logExpiredConnections", String.valueOf(logExpiredConnections));
        }
        
        String jmxName = this.getJmxName();
        if(jmxName!=null){
            properties.put("jmxName", jmxName);
        }
        
        int validateAtmostOncePeriodInSeconds = this.getValidateAtmostOncePeriodInSeconds();
        if(validateAtmostOncePeriodInSeconds!=Integer.MIN_VALUE){
            properties.put("validateAtmostOncePeriodInSeconds", String.valueOf(validateAtmostOncePeriodInSeconds));
        }
        
        Integer validateAtmostPeriodInMilliSeconds = this.getValidateAtmostPeriodInMilliSeconds();
        // The null check must come first. Comparing with Integer.MIN_VALUE unboxes the Integer,
        // and a null would throw NullPointerException.
        if(validateAtmostPeriodInMilliSeconds!=null&&validateAtmostPeriodInMilliSeconds!=Integer.MIN_VALUE){
            properties.put("validateAtmostPeriodInMilliSeconds", String.valueOf(validateAtmostPeriodInMilliSeconds));
        }
        
        Boolean matchConnections = this.isMatchConnections();
        if(matchConnections!=null){
            properties.put("matchConnections", String.valueOf(matchConnections));
        }
        
        Boolean createOnInitialize = this.getCreateOnInitialize();
        if(createOnInitialize!=null){
            properties.put("createOnInitialize", String.valueOf(createOnInitialize));
        }
        
        Boolean enableAutoCommitOnReturn = this.getEnableAutoCommitOnReturn();
        if(enableAutoCommitOnReturn!=null){
            properties.put("enableAutoCommitOnReturn", String.valueOf(enableAutoCommitOnReturn));
        }
        
        Boolean rollbackOnReturn = this.getRollbackOnReturn();
        if(rollbackOnReturn!=null){
            properties.put("rollbackOnReturn", String.valueOf(rollbackOnReturn));
        }
        
        Integer statementTimeoutInSeconds = this.getStatementTimeoutInSeconds();
        // The default of -1 is emitted as "-1". The key is left out only when the setter has
        // stored null or the value is MIN_VALUE.
        if(statementTimeoutInSeconds!=null&&statementTimeoutInSeconds!=Integer.MIN_VALUE){
            properties.put("statementTimeoutInSeconds", String.valueOf(statementTimeoutInSeconds));
        }
        
        Integer fetchSize = this.getFetchSize();
        if(fetchSize!=null&&fetchSize!= Integer.MIN_VALUE){
            properties.put("fetchSize", String.valueOf(fetchSize));
        }
        
        Boolean fastFailValidation = this.getFastFailValidation();
        if(fastFailValidation!=null){
            properties.put("fastFailValidation", String.valueOf(fastFailValidation));
        }
        
        // The string is copied as one value and is not parsed here. The key is absent until set.
        String disconnectionSqlCodes = this.getDisconnectionSqlCodes();
        if(disconnectionSqlCodes!=null){
            properties.put("disconnectionSqlCodes", disconnectionSqlCodes);
        }
        
        Boolean sqlTrace = this.getSqlTrace();
        if(sqlTrace!=null){
            properties.put("sqlTrace", String.valueOf(sqlTrace));
        }
        
        int maxQueries = this.getMaxQueries();
        if(maxQueries!=Integer.MIN_VALUE){
            properties.put("maxQueries", String.valueOf(maxQueries));
        }
        
        Boolean logFailed = this.getLogFailed();
        if(logFailed!=null){
            properties.put("logFailed", String.valueOf(logFailed));
        }
        
        Boolean logSlow = this.getLogSlow();
        if(logSlow!=null){
            properties.put("logSlow", String.valueOf(logSlow));
        }
        
        Boolean registryCompatibleMbean = this.getRegistryCompatibleMbean();
        if(registryCompatibleMbean!=null){
            properties.put("registryCompatibleMbean", String.valueOf(registryCompatibleMbean));
        }
        
        long slowSqlThreshold = this.getSlowSqlThreshold();
        if(slowSqlThreshold!=Long.MIN_VALUE){
            properties.put("slowSqlThreshold", String.valueOf(slowSqlThreshold));
        }
        
        Boolean usingTrace = this.getUsingTrace();
        if(usingTrace!=null){
            properties.put("usingTrace", String.valueOf(usingTrace));
        }
        
        Boolean failAllConnection = this.getFailAllConnection();
        if(failAllConnection!=null){
            properties.put("failAllConnection", String.valueOf(failAllConnection));
        }
        
        Boolean enableSharingResources = this.isEnableSharingResources();
        if(enableSharingResources!=null){
            properties.put("enableSharingResources", String.valueOf(enableSharingResources));
        }
        
        // The three failover settings are boxed and null until set, so none of them appears in the
        // result unless it has been configured.
        Integer minFailureCountToSuspend = this.getMinFailureCountToSuspend();
        if(minFailureCountToSuspend!=null&&minFailureCountToSuspend!=Integer.MIN_VALUE){
            properties.put("minFailureCountToSuspend", String.valueOf(minFailureCountToSuspend));
        }
        
        Integer standbySize = this.getStandbySize();
        if(standbySize!=null&&standbySize!=Integer.MIN_VALUE){
            properties.put("standbySize", String.valueOf(standbySize));
        }
        
        Integer standbyLevel = this.getStandbyLevel();
        if(standbyLevel!=null&&standbyLevel!=Integer.MIN_VALUE){
            properties.put("standbyLevel", String.valueOf(standbyLevel));
        }
        
        Boolean asyncCloseConnection = this.getAsyncCloseConnection();
        if(asyncCloseConnection!=null){
            properties.put("asyncCloseConnection", String.valueOf(asyncCloseConnection));
        }
        
        Boolean abandonedUsageTracking = this.getAbandonedUsageTracking();
        if(abandonedUsageTracking!=null){
            properties.put("abandonedUsageTracking", String.valueOf(abandonedUsageTracking));
        }
        
        Boolean sharingResourcesAfterReturn = this.getSharingResourcesAfterReturn();
        if(sharingResourcesAfterReturn!=null){
            properties.put("sharingResourcesAfterReturn", String.valueOf(sharingResourcesAfterReturn));
        }
        // A new Properties is built on every call, so changing the returned object does not change
        // this bean.
        return properties;
    }
}
