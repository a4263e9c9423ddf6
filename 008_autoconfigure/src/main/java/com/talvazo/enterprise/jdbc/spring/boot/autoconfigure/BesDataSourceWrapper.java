package com.talvazo.enterprise.jdbc.spring.boot.autoconfigure;

import com.talvazo.enterprise.config.provider.CipherAlgorithmProviderFactory;
import com.talvazo.enterprise.gjc.spi.BasicDataSource;
import org.apache.tomcat.util.IntrospectionUtils;
import com.talvazo.enterprise.web.util.descriptor.besweb.Property;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.util.StringUtils;

/** 
 * BasicDataSource Wrapper
 *
 */
@ConfigurationProperties("spring.datasource.bes")
public class BesDataSourceWrapper extends BasicDataSource implements InitializingBean {
	
	//Fallback connection settings from spring.datasource.
	@Autowired
	private DataSourceProperties basicProperties;
	
	/**
	 * Default transaction isolation, as a level name or number
	 */
	private String isolationLevel;
	/**
	 * vendor specific properties
	 */
	private List<Property> properties = new ArrayList<Property>();
	/**
	 * Upper limit for the computed time between eviction runs, one minute by default.
	 */
	private static final Integer timeBetweenEvictionRunsMillisUpper = Integer
			.getInteger("com.talvazo.enterprise.jdbc.timeBetweenEvictionRunsMillis.UpperLimit", 60000);
	/**
	 * Set only through the overridden setter, so it is non-null once a value was bound from
	 * configuration. A null value tells afterPropertiesSet to derive the interval itself.
	 */
	private Long timeBetweenEvictionRunsMillisMark;
	/**
	 * Non-null once bound from configuration. A negative value is turned into a fraction of the
	 * pool size in afterPropertiesSet.
	 */
	private Integer numTestsPerEvictionRunMark;
	/**
	 * initial connection pooling size
	 */
	private int initialPoolSize = 8;
	/**
	 * max number of pooled connections allowed
	 */
	private int maxPoolSize = 32;
	/**
	 * The maximum time, in seconds, that a connection can remain idle,
	 * when this time is exceeded idle connections are removed
	 */
	private int idleTimeout = 300;
	/**
	 * The maximum time, in seconds, a connection can remain for : current time - creation time < max age,
	 * when this time is exceeded the connection is removed
	 */
	private int maxConnectionAge = 0;
	/**
	 * Fetch size
	 */
	private int fetchSize = 0;
	/**
	 * Waiting time (millisecond) to get a connection from ConnectionPool
	 */
	private long maxWaitTimeInMillis = 60000;
	/**
	 * Configurable timeout if detected that too many connections to a datasource are leaking.
	 */
	private int connectionLeakTimeoutInSeconds = 0;
	/**
	 * Enable recovery operation if connection leak is detected.
	 */
	private boolean enableLeakageRecovery = false;
	/**
	 * Period, in seconds, within which a connection is validated at most once.
	 */
	private int validateAtmostOncePeriodInSeconds = 120;
	/**
	 * Statement cache size 
	 */
	private int statementCacheSize = 10;
	/**
	 * Statement query timeout in seconds; -1 leaves the default.
	 */
	private int statementTimeoutInSeconds = -1;
	
	/**
	 * Shared cipher provider used by setPassword. It is assigned at construction, so it is set
	 * before property binding calls setPassword.
	 */
	private CipherAlgorithmProviderFactory algorithmProviderFactory = CipherAlgorithmProviderFactory.getInstance();
	
	@Override
	public void afterPropertiesSet() throws Exception {
		//Fall back to spring.datasource settings where not set.
		if(super.getUsername() == null) {
			// Each field falls back to spring.datasource only when it is still null after binding
			// spring.datasource.bes.
			super.setUsername(basicProperties.determineUsername());
		}
		if(super.getPassword() == null) {
			setPassword(basicProperties.determinePassword());
		}
		if(super.getUrl() == null) {
			super.setUrl(basicProperties.determineUrl());
		}
		if(super.getDriverClassName() == null) {
			super.setDriverClassName(basicProperties.getDriverClassName());
		}
        if (super.getName() == null) {
        	super.setName("unspecified");
        }
        if (super.getJmxName() == null) {
            StringBuilder mbeanNameString = new StringBuilder(64);
            // The name is quoted in the ObjectName, so names containing commas or colons stay
            // valid. For example:
            // BES:type=DataSource,class=javax.sql.DataSource,name="unspecified".
            mbeanNameString.append("BES:type=DataSource")
                    .append(",class=").append(javax.sql.DataSource.class.getName())
                    .append(",name=\"").append(this.getName())
                    .append('\"');
        	super.setJmxName(mbeanNameString.toString());
        }

        // Negative validation timeouts are normalized to 0.
        if (super.getValidationQueryTimeout() < 0) {
            super.setValidationQueryTimeout(0);
        }

        // Idle interval
        int idleTimeoutIntValue = 300000;
        if (idleTimeout > 0) {
            idleTimeoutIntValue = idleTimeout * 1000;
            // A positive idle timeout switches eviction to the soft limit. -1 disables the hard
            // idle limit, so idle connections are evicted only above minIdle. For example, 300 s
            // becomes 300000 ms.
            super.setMinEvictableIdleTimeMillis(-1L);
            super.setSoftMinEvictableIdleTimeMillis(idleTimeoutIntValue);
        }
        // Connection Leakage Timeout
        if (connectionLeakTimeoutInSeconds > 0) {
            super.setRemoveAbandonedTimeout(connectionLeakTimeoutInSeconds);

            // Abandoned connections are only reclaimed when a leak timeout is set and recovery is
            // enabled. Otherwise the timeout is recorded without any removal.
            if (enableLeakageRecovery) {
                super.setRemoveAbandonedOnMaintenance(enableLeakageRecovery);
                super.setRemoveAbandonedOnBorrow(enableLeakageRecovery);
            }
        }

        //If time between eviction is not marked, then calculate it comply with other value and apply.
        if (timeBetweenEvictionRunsMillisMark == null) {
            // The computed interval runs at one third of the smaller positive timeout (idle or
            // leak), capped by the upper limit. For example, an idle timeout of 300 s and a leak
            // timeout of 30 s give min(30) * 1000 / 3 = 10000 ms. If neither timeout is positive,
            // the upper limit (60000 ms by default) is used.
            int idleTimeout = (int)(getSoftMinEvictableIdleTimeMillis() / 1000);
            int connectionLeakTimeoutInSeconds = getRemoveAbandonedTimeout();
            int dataToCalculate;
            if (idleTimeout > 0 && connectionLeakTimeoutInSeconds > 0){
                dataToCalculate = Math.min(idleTimeout, connectionLeakTimeoutInSeconds);
            } else {
                dataToCalculate = Math.max(idleTimeout, connectionLeakTimeoutInSeconds);
            }

            if (dataToCalculate > 0){
                int finalValue = Math.min(dataToCalculate*1000/3, timeBetweenEvictionRunsMillisUpper);
                super.setTimeBetweenEvictionRunsMillis(finalValue);
            } else {
                super.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillisUpper);
            }
        }

        if (numTestsPerEvictionRunMark != null) {
           // A negative value -n examines ceil(maxTotal / n) connections per run. For example, a
           // maxTotal of 32 with -3 examines ceil(10.67) = 11.
           if (numTestsPerEvictionRunMark >= 0) {
               super.setNumTestsPerEvictionRun(numTestsPerEvictionRunMark);
           } else {
                // From the BasicDataSource document: "The number of objects to examine during each run of the idle object evictor thread (if any)."
                // A negative value -n examines 1/n of the objects, rounded up.
                int finalValue = (int) Math.ceil((double) maxPoolSize/Math.abs(numTestsPerEvictionRunMark));
                super.setNumTestsPerEvictionRun(finalValue);
            }
        } else {
            // With no configured value, every pooled connection is examined each run.
            super.setNumTestsPerEvictionRun(maxPoolSize);
        }
        
        //initial connection pool
        if (initialPoolSize > 0) {
            super.setInitialSize(initialPoolSize);
        }

        //maximum connection pool
        if (maxPoolSize > 0) {
            super.setMaxTotal(maxPoolSize);
            // maxIdle follows maxTotal so that no pooled connection is closed just for exceeding
            // an idle cap.
            super.setMaxIdle(maxPoolSize);
        }

        // Max Connection Age
        if (maxConnectionAge > 0) {
            // Seconds are converted to milliseconds, for example 600 s becomes 600000 ms. A value
            // of 0 keeps the pool default of unlimited lifetime.
            super.setMaxConnLifetimeMillis(maxConnectionAge * 1000);
        }

        //Fetch size
        if (fetchSize > 0) {
            super.setDefaultFetchSize(fetchSize);
        }

        //Wait time to acquire a connection
        if (maxWaitTimeInMillis > 0) {
            super.setMaxWaitMillis(maxWaitTimeInMillis);
        }

        if (validateAtmostOncePeriodInSeconds > 0) {
            super.setValidateAtmostPeriodInMilliSeconds(validateAtmostOncePeriodInSeconds * 1000);
        }

        // Statement cache
        if (statementCacheSize > 0) {
            super.setMaxOpenPreparedStatements(statementCacheSize);
        }

        // Statement query timeout
        if (statementTimeoutInSeconds > -1) {
            // A timeout of 0 is still applied. Only -1 or lower leaves the driver default.
            super.setDefaultQueryTimeout(statementTimeoutInSeconds);
        }
        //Apply vendor specific properties by introspection.
        for (Property property : properties) {
            // This runs last, so vendor properties can override any value set above. Names are
            // resolved by introspection against this bean.
            IntrospectionUtils.setProperty(this, property.getName(), property.getValue());
        }
	}
	
    @Override
    public void setPassword(String password) {
        try {
        	// Values recognized as cipher text are decrypted before being stored. Plain text
        	// passes through unchanged. Decryption failures are rethrown unchecked and abort
        	// binding.
        	if (algorithmProviderFactory.isCipherText(password)){
        		password = algorithmProviderFactory.decrypt(password);
        	}
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.setPassword(password);
    }

    @Override
    public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
        // Recording the mark here keeps afterPropertiesSet from replacing an explicitly configured
        // interval. The internal assignments call super directly, so they never set the mark.
        timeBetweenEvictionRunsMillisMark = (Long.valueOf(timeBetweenEvictionRunsMillis));
        super.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
    }

    @Override
    public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun){
        // The mark records the configured value, including negative ones, before
        // afterPropertiesSet resolves it.
        numTestsPerEvictionRunMark = (Integer.valueOf(numTestsPerEvictionRun));
        super.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
    }
	
    public String getIsolationLevel() {
		return isolationLevel;
	}

	/**
	 * Sets the default transaction isolation from a level name or number.
	 */
	public void setIsolationLevel(String isolationLevel) {
		this.isolationLevel = isolationLevel;
		// Null or empty leaves the driver default untouched. A known name maps to the JDBC
		// constant, and any other text must be a number.
		if (StringUtils.hasLength(isolationLevel)) {
			int level = -1;
			if ("NONE".equalsIgnoreCase(isolationLevel)) {
				level = Connection.TRANSACTION_NONE;
			} else if ("READ_COMMITTED".equalsIgnoreCase(isolationLevel)) {
				level = Connection.TRANSACTION_READ_COMMITTED;
			} else if ("READ_UNCOMMITTED".equalsIgnoreCase(isolationLevel)) {
				level = Connection.TRANSACTION_READ_UNCOMMITTED;
			} else if ("REPEATABLE_READ".equalsIgnoreCase(isolationLevel)) {
				level = Connection.TRANSACTION_REPEATABLE_READ;
			} else if ("SERIALIZABLE".equalsIgnoreCase(isolationLevel)) {
				level = Connection.TRANSACTION_SERIALIZABLE;
			} else {
				try {
					level = Integer.parseInt(isolationLevel);
				} catch (NumberFormatException e) {
					System.err.println("Could not parse isolationLevel: "
							+ isolationLevel);
					System.err.println("WARNING: isolationLevel not set");
					System.err.println("using default value of database driver");
					// An unparsable value falls back to -1, which is passed on as the driver
					// default.
					level = -1;
				}
			}
			super.setDefaultTransactionIsolation(level);
		}
	}
	
	public int getInitialPoolSize() {
		return initialPoolSize;
	}

	public void setInitialPoolSize(int initialPoolSize) {
		this.initialPoolSize = initialPoolSize;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public void setIdleTimeout(int idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	public int getMaxConnectionAge() {
		return maxConnectionAge;
	}

	public void setMaxConnectionAge(int maxConnectionAge) {
		this.maxConnectionAge = maxConnectionAge;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public long getMaxWaitTimeInMillis() {
		return maxWaitTimeInMillis;
	}

	public void setMaxWaitTimeInMillis(long maxWaitTimeInMillis) {
		this.maxWaitTimeInMillis = maxWaitTimeInMillis;
	}

	public int getConnectionLeakTimeoutInSeconds() {
		return connectionLeakTimeoutInSeconds;
	}

	public void setConnectionLeakTimeoutInSeconds(int connectionLeakTimeoutInSeconds) {
		this.connectionLeakTimeoutInSeconds = connectionLeakTimeoutInSeconds;
	}

	public boolean isEnableLeakageRecovery() {
		return enableLeakageRecovery;
	}

	public void setEnableLeakageRecovery(boolean enableLeakageRecovery) {
		this.enableLeakageRecovery = enableLeakageRecovery;
	}

	public int getValidateAtmostOncePeriodInSeconds() {
		return validateAtmostOncePeriodInSeconds;
	}

	public void setValidateAtmostOncePeriodInSeconds(int validateAtmostOncePeriodInSeconds) {
		this.validateAtmostOncePeriodInSeconds = validateAtmostOncePeriodInSeconds;
	}

	public int getStatementCacheSize() {
		return statementCacheSize;
	}

	public void setStatementCacheSize(int statementCacheSize) {
		this.statementCacheSize = statementCacheSize;
	}

	public int getStatementTimeoutInSeconds() {
		return statementTimeoutInSeconds;
	}

	public void setStatementTimeoutInSeconds(int statementTimeoutInSeconds) {
		this.statementTimeoutInSeconds = statementTimeoutInSeconds;
	}
	
	public List<Property> getProperties() {
		return properties;
	}

	public void setProperties(List<Property> properties) {
		this.properties = properties;
	}

}
