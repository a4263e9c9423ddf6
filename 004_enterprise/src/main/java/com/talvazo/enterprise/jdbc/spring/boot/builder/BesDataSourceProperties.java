/*
 * Spring-bound pool settings that extend BasicDataSourceBean and finish their own configuration in
 * afterPropertiesSet. The overridden eviction setters record explicit values in the Mark fields,
 * so afterPropertiesSet can tell user-set values from values it must derive. For that reason the
 * setters have to run before afterPropertiesSet, which is the order Spring uses. setPassword
 * decrypts cipher text before storing it, and initializeDataSourceBuilder hands this object to
 * BesDataSourceBuilder.
 */
package com.talvazo.enterprise.jdbc.spring.boot.builder;

import com.talvazo.enterprise.config.provider.CipherAlgorithmProviderFactory;
import org.apache.tomcat.util.IntrospectionUtils;
import com.talvazo.enterprise.web.util.descriptor.besweb.Property;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.StringUtils;

public class BesDataSourceProperties extends BasicDataSourceBean implements InitializingBean {

    private String isolationLevel;

    private List<Property> properties = new ArrayList<Property>();;

    /**
     * Cap in milliseconds for the derived eviction interval, read from a system property and
     * falling back to 60000 when the property is absent or not an integer.
     */
    private static final Integer timeBetweenEvictionRunsMillisUpper = Integer.getInteger(
            "com.talvazo.enterprise.jdbc.timeBetweenEvictionRunsMillis.UpperLimit", 60000);


    /**
     * Both marks stay null unless the public setters are called, which is how afterPropertiesSet
     * knows whether to derive a value.
     */
    protected Long timeBetweenEvictionRunsMillisMark;
    protected Integer numTestsPerEvictionRunMark;

    private CipherAlgorithmProviderFactory algorithmProviderFactory = CipherAlgorithmProviderFactory.getInstance();

    @Override
    public void afterPropertiesSet() throws Exception {

        if(timeBetweenEvictionRunsMillisMark == null) {
            int idleTimeout = getIdleTimeout();
            int connectionLeakTimeoutInSeconds = getConnectionLeakTimeoutInSeconds();

            int dataToCalculate;

            // Example: idleTimeout 30 and leak timeout 90 take the shorter, 30. With 0 and 90, max
            // picks 90, and when neither is positive the result is not positive.
            if(idleTimeout > 0 && connectionLeakTimeoutInSeconds > 0) {
                dataToCalculate = Math.min(idleTimeout, connectionLeakTimeoutInSeconds);
            }
            else {
                dataToCalculate = Math.max(idleTimeout, connectionLeakTimeoutInSeconds);
            }

            if(dataToCalculate > 0 ) {
                // A third of the timeout in milliseconds, capped: 30 gives 10000, while 300 gives
                // 100000, which is cut to 60000.
                int finalValue = Math.min(dataToCalculate * 1000 / 3, timeBetweenEvictionRunsMillisUpper);
                // These calls go to the parent setter, not this class's override, so the mark
                // stays null.
                super.setTimeBetweenEvictionRunsMillis(finalValue);
            }
            else {
                super.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillisUpper);
            }
        }

        if(numTestsPerEvictionRunMark != null) {
            if(numTestsPerEvictionRunMark >= 0){
                super.setNumTestsPerEvictionRun(numTestsPerEvictionRunMark);
            }
            else {
                // a negative value tests 1/|n| of the pool per run
                int finalValue = (int)Math.ceil((double) getMaxPoolSize() / Math.abs(numTestsPerEvictionRunMark));
                // For example, maxPoolSize 10 with -3 gives ceil(10 / 3.0) = 4 tests per run.
                super.setNumTestsPerEvictionRun(finalValue);
            }
        }
        else {
            // With no explicit value, each eviction run tests as many connections as the pool can
            // hold.
            super.setNumTestsPerEvictionRun(getMaxPoolSize());
        }

        for(Property property : properties) {
            // Each extra property is also applied to this bean by name, so a name that matches a
            // setter changes that setting.
            IntrospectionUtils.setProperty(this, property.getName(), property.getValue());
        }

        // Builds "a=1;b=2", with the index counter keeping the separator off the last pair.
        if (properties.size() > 0) {
            StringBuilder connectionProperties = new StringBuilder();
            int index = 0;
            for(Property property : properties) {
                index ++;
                String propName = property.getName();
                String propValue = property.getValue();
                connectionProperties.append(propName).append("=").append(propValue);
                if(index < properties.size()) {
                    connectionProperties.append(";");
                }
            }
            // Replaces any connection properties set earlier.
            super.setConnectionProperties(connectionProperties.toString());
        }
    }

    @Override
    public void setPassword(String password) {
        try {
            // A decryption failure becomes an unchecked RuntimeException, so binding stops rather
            // than keeping the encrypted text.
            if(algorithmProviderFactory.isCipherText(password)) {
                password = algorithmProviderFactory.decrypt(password);
            }
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
        super.setPassword(password);
    }


    @Override
    public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
        timeBetweenEvictionRunsMillisMark = timeBetweenEvictionRunsMillis;
        super.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
    }

    @Override
    public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
        numTestsPerEvictionRunMark = numTestsPerEvictionRun;
        super.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
    }

    public String getIsolationLevel() {
        return isolationLevel;
    }


    public void setIsolationLevel(String isolationLevel) {
        this.isolationLevel = isolationLevel;
        // A null or empty level is still stored, but the parent's default isolation is left
        // untouched.
        if(StringUtils.hasLength(isolationLevel)) {
            super.setDefaultTransactionIsolation(isolationLevel);
        }
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    public BesDataSourceBuilder initializeDataSourceBuilder() {
        // Each call returns a new builder bound to this settings object.
        return BesDataSourceBuilder.create(this);
    }

}
