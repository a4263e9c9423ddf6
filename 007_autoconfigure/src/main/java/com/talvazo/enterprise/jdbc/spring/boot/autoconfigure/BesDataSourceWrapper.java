/*
 * Provides a DBCP `BasicDataSource` bound from `spring.datasource.bes` properties. Once Spring has
 * bound them, `afterPropertiesSet` fills unset connection settings from Spring Boot's
 * `DataSourceProperties`, derives the eviction interval and tests per run, and applies extra
 * name/value properties. The overridden eviction setters record explicit values in the `Mark`
 * fields, so derived values are used only when nothing was configured. Passwords recognised as
 * cipher text are decrypted before reaching the pool. A static per-class cache of declared methods
 * backs the reflective lookup that decides which `DataSourceProperties` getters to call.
 */
package com.talvazo.enterprise.jdbc.spring.boot.autoconfigure;

import com.talvazo.enterprise.config.provider.CipherAlgorithmProviderFactory;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import org.apache.tomcat.util.IntrospectionUtils;
import com.talvazo.enterprise.web.util.descriptor.besweb.Property;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.util.StringUtils;

@ConfigurationProperties(prefix = "spring.datasource.bes")
public class BesDataSourceWrapper extends BasicDataSource implements InitializingBean
{

	@Autowired
	private DataSourceProperties basicProperties;
	
	private String isolationLevel;
	
	private List<Property> properties = new ArrayList<Property>();
	
	/**
	 * Upper bound in milliseconds for the eviction interval. `Integer.getInteger` falls back to
	 * 60000 when the system property is absent or not a number.
	 */
	private final static Integer timeBetweenEvictionRunsMillisUpper = Integer.getInteger("com.talvazo.enterprise.jdbc.timeBetweenEvictionRunsMillis.UpperLimit", 60000);
	
	/**
	 * Non-null once `setTimeBetweenEvictionRunsMillis` has been called, including by property
	 * binding. `afterPropertiesSet` then keeps that value instead of deriving one.
	 */
	private Long timeBetweenEvictionRunsMillisMark;

	/**
	 * Holds the explicitly configured value; a negative value is read in `afterPropertiesSet` as a
	 * divisor of the maximum pool size.
	 */
	private Integer numTestsPerEvictionRunMark;
	
	private CipherAlgorithmProviderFactory algorithmProviderFactory = CipherAlgorithmProviderFactory.getInstance();
	
	@Override
    public void afterPropertiesSet() throws Exception
	{
	    // Searches the runtime class and its superclasses for a no-argument `determineUsername`.
	    // When found, the `determine` variants are used for username, password and URL, otherwise
	    // the plain getters; the driver class name always uses its plain getter.
	    Method method = findMethod(basicProperties.getClass(), "determineUsername", null);
	    boolean hasDetermineMethod = method != null ? true : false;
	    // Only unset values are filled, so values bound under the `bes` prefix take precedence.
	    if (super.getUsername() == null) 
	    {	        
	        super.setUsername(hasDetermineMethod ? basicProperties.determineUsername() : basicProperties.getUsername());
	    }        
	    if (super.getPassword() == null) 
	    {
            // Goes through the overriding `setPassword`, so an encrypted Boot password is
            // decrypted too.
            setPassword(hasDetermineMethod ? basicProperties.determinePassword() : basicProperties.getPassword());	        
	    }
	    if (super.getUrl() == null)
	    {	        
	        super.setUrl(hasDetermineMethod ? basicProperties.determineUrl() : basicProperties.getUrl());
	    }
	    if (super.getDriverClassName() == null)
	    {	        
	    	super.setDriverClassName(basicProperties.getDriverClassName());
	    }
	    if (super.getName() == null)
	    {
	    	super.setName("unspecified");
	    }
	    if (super.getJmxName() == null)
	    {
	    	// Must follow the name default, so an unnamed pool gets a JMX name ending in
	    	// `unspecified`.
	    	super.setJmxName("com.talvazo.enterprise.management:type=datasources,name=" + getName());
	    }
	    if (timeBetweenEvictionRunsMillisMark == null)
	    {
	    	int idleTimeout = getIdleTimeout();
	    	int connectionLeakTimeoutInSeconds = getConnectionLeakTimeoutInSeconds();
	    	int dataToCalculate;
	    	// Both timeouts are treated as seconds. With idle 300 and leak 60 the smaller, 60, is
	    	// used; with idle 0 and leak 90 only 90 is positive and `max` picks it; if neither is
	    	// positive the cap is used.
	    	if (idleTimeout > 0 && connectionLeakTimeoutInSeconds > 0)
	    	{
	    		dataToCalculate = Math.min(idleTimeout, connectionLeakTimeoutInSeconds);
	    	}
	    	else
	    	{
	    		dataToCalculate = Math.max(idleTimeout, connectionLeakTimeoutInSeconds);
	    	}
	    	if (dataToCalculate > 0)
	    	{
	    		// With 60 seconds: 60 * 1000 / 3 = 20000 ms, below the 60000 cap. These calls use
	    		// `super`, so the mark stays null.
	    		int finalValue = Math.min(dataToCalculate * 1000 / 3, timeBetweenEvictionRunsMillisUpper);
	    		super.setTimeBetweenEvictionRunsMillis(finalValue);
	    	}
	    	else
	    	{
	    		super.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillisUpper);
	    	}
	    }
	    if (numTestsPerEvictionRunMark != null)
	    {
	    	if (numTestsPerEvictionRunMark.intValue() >= 0)
	    	{
	    		super.setNumTestsPerEvictionRun(numTestsPerEvictionRunMark);
	    	}
	    	else
	    	{
	    		// a negative value means: test ceil(maxPoolSize / |value|) connections per run
	    		int finalValue = (int) Math.ceil((double) getMaxPoolSize() / Math.abs(numTestsPerEvictionRunMark.intValue()));
	    		// With a maximum pool size of 10 and a mark of -3, `ceil(3.33)` gives 4
	    		// connections per run.
	    		super.setNumTestsPerEvictionRun(finalValue);
	    	}
	    }
	    else
	    {
	    	// Without an explicit value, every pooled connection is tested on each run.
	    	super.setNumTestsPerEvictionRun(getMaxPoolSize());
	    }
	    
	    // Applied after the derived settings, so entries here can override them.
	    // `IntrospectionUtils` goes through this class's setters, so a password given here is
	    // still decrypted.
	    for (Property property : properties)
	    {
	        IntrospectionUtils.setProperty(this, property.getName(), property.getValue());
	    }
	    
	    // Eager creation happens only after every setting above is in place.
	    if (super.getCreateOnInitialize())
	    {
	    	super.createDataSource();
	    }
	}
	
    @Override
    public void setPassword(String password)
    {
        try
        {
            // Plain text passes through unchanged. Any failure while checking or decrypting is
            // rethrown unchecked with the original cause, aborting binding or initialisation.
            if (algorithmProviderFactory.isCipherText(password))
            {
                password = algorithmProviderFactory.decrypt(password);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        super.setPassword(password);
    }
    
    @Override
    public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis)
    {
    	// Recording the value tells `afterPropertiesSet` not to derive the interval.
    	timeBetweenEvictionRunsMillisMark = new Long(timeBetweenEvictionRunsMillis);
    	super.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
    }
    
    @Override
    public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun)
    {
    	numTestsPerEvictionRunMark = new Integer(numTestsPerEvictionRun);
    	super.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
    }
    
    public String getIsolationLevel()
    {
        return isolationLevel;
    }

    /**
     * Names are matched case-insensitively to the `java.sql.Connection` constants, and other text
     * is parsed as an integer. Unparsable text prints a warning and passes -1; null or empty
     * leaves the isolation unchanged.
     */
    public void setIsolationLevel(String isolationLevel)
    {
        if (StringUtils.hasLength(isolationLevel)) 
        {    
            int level = -1;
            if ("NONE".equalsIgnoreCase(isolationLevel)) {
                level = 0;
            } else if ("READ_COMMITTED".equalsIgnoreCase(isolationLevel)) {
                level = 2;
            } else if ("READ_UNCOMMITTED".equalsIgnoreCase(isolationLevel)) {
                level = 1;
            } else if ("REPEATABLE_READ".equalsIgnoreCase(isolationLevel)) {
                level = 4;
            } else if ("SERIALIZABLE".equalsIgnoreCase(isolationLevel)) {
                level = 8;
            } else {
                try {
                    level = Integer.parseInt(isolationLevel);
                } catch (NumberFormatException e) {
                    System.err.println("Could not parse isolationLevel: " + isolationLevel);
                    System.err.println("WARNING: isolationLevel not set");
                    System.err.println("using default value of database driver");
                    level = -1;
                }
            }
            super.setDefaultTransactionIsolation(level);
            
        }
    }
    
    public List<Property> getProperties()
    {
        return properties;
    }

    /**
     * Entries are applied only in `afterPropertiesSet`, so replacing the list after initialisation
     * has no effect.
     */
    public void setProperties(List<Property> properties)
    {
        this.properties = properties;
    }
    
    /* 反射方法抽取 start */
    private static final Hashtable<Class<?>, Method[]> objectMethods = new Hashtable<Class<?>, Method[]>();
    
    /**
     * On a cache miss, stores the declared methods of `c` and of every superclass, so later
     * lookups up the hierarchy hit the cache. Inherited methods are not included in a class's own
     * entry.
     */
    public static Method[] findMethods(Class<?> c)
    {
        Method methods[] = objectMethods.get(c);

        if (methods != null)
        {            
            return methods;
        }
        methods = c.getDeclaredMethods();
        objectMethods.put(c, methods);
        for (Class<?> sc = c.getSuperclass(); sc != null; sc = sc.getSuperclass())
        {
            objectMethods.put(sc, sc.getDeclaredMethods());
        }
        return methods;
    }
    
    /**
     * A null `params` matches only a method with no parameters. Otherwise each parameter type must
     * be the identical `Class`, so subtypes do not match.
     */
    public static Method findMethod(Class<?> c, String name,
            Class<?>[] params)
    {
        Method[] methods = findMethods(c);
        for (int i = 0; i < methods.length; i++)
        {
            if (methods[i].getName().equals(name))
            {
                Class<?>[] methodParams = methods[i].getParameterTypes();
                if (params == null && methodParams.length == 0)
                {
                    return methods[i];
                }
                if (params != null && params.length == methodParams.length)
                {
                    boolean found = true;
                    for (int j = 0; j < params.length; j++)
                    {
                        if (params[j] != methodParams[j])
                        {
                        	found = false;
                        	break;
                        }
                    }
                    if (found)
                    {
                        return methods[i];                        
                    }
                }
            }
        }
        // Recurses up the hierarchy and returns null once no superclass remains.
        if (c.getSuperclass() == null)
            return null;
        return findMethod(c.getSuperclass(), name, params);
    }
    /* 反射方法抽取 end */
}
