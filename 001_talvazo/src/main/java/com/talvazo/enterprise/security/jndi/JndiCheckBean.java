package com.talvazo.enterprise.security.jndi;

/**
 * An object about to be bound into JNDI, as the injection checker sees it: its class and either
 * the object itself (its properties are read as the rules name them) or one property name and
 * value given directly.
 */
public class JndiCheckBean {

    private final Class<?> clazz;

    private final Object checkObj;

    private final String propertyName;

    private final String propertyValue;

    public JndiCheckBean(Object checkObj) {
        this(checkObj.getClass(), checkObj, null, null);
    }

    public JndiCheckBean(Class<?> clazz, String propertyName, String propertyValue) {
        this(clazz, null, propertyName, propertyValue);
    }

    private JndiCheckBean(Class<?> clazz, Object checkObj, String propertyName, String propertyValue) {
        this.clazz = clazz;
        this.checkObj = checkObj;
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public Object getCheckObj() {
        return checkObj;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }
}
