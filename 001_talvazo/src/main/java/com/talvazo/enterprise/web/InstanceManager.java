package com.talvazo.enterprise.web;

import java.lang.reflect.InvocationTargetException;

import javax.naming.NamingException;

/**
 * Creates, prepares and destroys objects such as servlets and filters on behalf of the container.
 */
public interface InstanceManager {

    /**
     * Prepare and instance for use.
     * @param clazz The type of object to create an instance of
     *
     * @return The newly created object
     *
     * @exception IllegalAccessException If object creation was not allowed
     * @exception InvocationTargetException If the constructor of the object
     *                                      threw an exception
     * @exception NamingException If there is a problem with the JNDI processing
     *                           of the object
     * @exception InstantiationException If this Class represents an abstract 
     *                                   class, an interface, an array class, 
     *                                   a primitive type, or void
     * @exception IllegalArgumentException If the number of actual and formal 
     *                                     parameters differ; if an unwrapping 
     *                                     conversion for primitive arguments 
     *                                     fails; or if, after possible argument
     *                                     conversion, the underlying method is
     *                                     an instance method, and hte objects 
     *                                     argument is not an instance of the 
     *                                     declaring class of the underlying 
     *                                     constructor
     * @exception NoSuchMethodException if a matching method is not found
     * @exception SecurityException if the underlying method is inaccessible
     */
    public Object newInstance(Class<?> clazz)
            throws IllegalAccessException, InvocationTargetException, 
            NamingException, InstantiationException, IllegalArgumentException, 
            NoSuchMethodException, SecurityException;

    /**
     * Prepare and instance for use.
     * @param className The name of the class to create an instance of
     *
     * @return The newly created object
     *
     * @exception IllegalAccessException If object creation was not allowed
     * @exception InvocationTargetException If the constructor of the object
     *                                      threw an exception
     * @exception NamingException If there is a problem with the JNDI
     *                           processing of the object
     * @exception InstantiationException If this Class represents an abstract 
     *                                   class, an interface, an array class, 
     *                                   a primitive type, or void
     * @exception IllegalArgumentException If the number of actual and formal 
     *                                     parameters differ; if an unwrapping 
     *                                     conversion for primitive arguments 
     *                                     fails; or if, after possible argument
     *                                     conversion, the underlying method is
     *                                     an instance method, and hte objects 
     *                                     argument is not an instance of the 
     *                                     declaring class of the underlying 
     *                                     constructor
     * @exception NoSuchMethodException if a matching method is not found
     * @exception SecurityException if the underlying method is inaccessible
     * @exception ClassNotFoundException if the process of resolving the class
     *                                   fails for some reason
     */
    public Object newInstance(String className)
            throws IllegalAccessException, InvocationTargetException, 
            NamingException, InstantiationException, ClassNotFoundException, 
            IllegalArgumentException, NoSuchMethodException, SecurityException;

    /**
     * Prepare and instance for use.
     * @param className The name of the class to create an instance of
     * @param classLoader  The class loader to use to load the class
     *
     * @return The newly created object
     *
     * @exception IllegalAccessException If object creation was not allowed
     * @exception InvocationTargetException If the constructor of the object
     *                                      threw an exception
     * @exception NamingException If there is a problem with the JNDI
     *                            processing of the object
     * @exception InstantiationException If this Class represents an abstract 
     *                                   class, an interface, an array class, 
     *                                   a primitive type, or void
     * @exception IllegalArgumentException If the number of actual and formal 
     *                                     parameters differ; if an unwrapping 
     *                                     conversion for primitive arguments 
     *                                     fails; or if, after possible argument
     *                                     conversion, the underlying method is
     *                                     an instance method, and hte objects 
     *                                     argument is not an instance of the 
     *                                     declaring class of the underlying 
     *                                     constructor
     * @exception NoSuchMethodException if a matching method is not found
     * @exception SecurityException if the underlying method is inaccessible
     * @exception ClassNotFoundException if the process of resolving the class
     *                                   fails for some reason
     */
    public Object newInstance(String className, ClassLoader classLoader)
            throws IllegalAccessException, InvocationTargetException, 
            NamingException, InstantiationException, ClassNotFoundException, 
            IllegalArgumentException, NoSuchMethodException, SecurityException;

    /**
     * Prepare and object for use.
     *
     * @param o The instance to prepare
     *
     * @exception IllegalAccessException If object creation was not allowed
     * @exception InvocationTargetException If the constructor of the object
     *                                      threw an exception
     * @exception NamingException If there is a problem with the JNDI 
     *                            processing of the object
     */
    public void newInstance(Object o)
            throws IllegalAccessException, InvocationTargetException, 
            NamingException;

    /**
     * Destroy an object.
     *
     * @param o The instance to destroy
     *
     * @exception IllegalAccessException If object destruction was not allowed
     * @exception InvocationTargetException If the destructor of the object
     *                                      threw an exception
     */
    public void destroyInstance(Object o)
            throws IllegalAccessException, InvocationTargetException;

    /**
     * Periodic background work hook; does nothing by default.
     */
    public default void backgroundProcess() {
        //nop by default
    }
}
