package com.talvazo.enterprise.security.jndi;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;

/**
 * One rule of a JNDI black or white list: a whole class ("ClassName") or the values of one of its
 * properties ("ClassName[@property]=v1,v2").
 */
public class JndiCheckList {

    private final String className;

    private final String propertyName;

    private final Set<String> propertyValue;

    private volatile Method propertyGetMethod;

    public JndiCheckList(String className) {
        this(className, null, Collections.emptySet());
    }

    public JndiCheckList(String className, String propertyName, Set<String> propertyValue) {
        this.className = className;
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    /**
     * A rule without a property covers every object of the class.
     */
    public boolean isAllProperty() {
        return propertyName == null;
    }

    public String getClassName() {
        return className;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Set<String> getPropertyValue() {
        return propertyValue;
    }

    public Method getPropertyGetMethod() {
        return propertyGetMethod;
    }

    public void setPropertyGetMethod(Method propertyGetMethod) {
        this.propertyGetMethod = propertyGetMethod;
    }
}
