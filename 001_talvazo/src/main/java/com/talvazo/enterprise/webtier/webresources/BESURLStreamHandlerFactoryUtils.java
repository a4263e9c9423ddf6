/*
 * Installs a Tomcat URL stream handler factory as the JVM-wide factory of java.net.URL, and does
 * not fail when a factory with the same class name is already installed. It reads URL's private
 * lock and factory fields by reflection, and falls back to a plain set when the lock cannot be
 * read.
 */
package com.talvazo.enterprise.webtier.webresources;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLStreamHandlerFactory;

import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;

public class BESURLStreamHandlerFactoryUtils {

    public static void registerFactory(TomcatURLStreamHandlerFactory factory) {

        Object lock = getStreamHandlerLockOfURL();
        if (lock != null) {
            synchronized (lock) {
                URLStreamHandlerFactory registerFactory = getFactoryOfURL();
                if (registerFactory == null) {
                    URL.setURLStreamHandlerFactory(factory);
                } else {
                    // Compared by canonical name, so a Tomcat factory loaded by another class
                    // loader still counts as present; in that case the given factory is not
                    // installed.
                    if (!registerFactory.getClass().getCanonicalName().equals(TomcatURLStreamHandlerFactory.class.getCanonicalName())) {
                        throw new RuntimeException("Factory already defined, type is: " + registerFactory.getClass().getCanonicalName());
                    }
                }
            }
        } else {
            // Without the lock nothing is checked first; URL.setURLStreamHandlerFactory throws an
            // Error if a factory is already set.
            URL.setURLStreamHandlerFactory(factory);
        }
    }

    /**
     * Any reflection failure yields null, which registerFactory treats as no factory installed.
     */
    private static URLStreamHandlerFactory getFactoryOfURL() {
        try {
            Field factoryField = URL.class.getDeclaredField("factory");
            factoryField.setAccessible(true);
            return (URLStreamHandlerFactory) factoryField.get(null);
        } catch (Exception e) {
        }
        return null;
    }

    private static Object getStreamHandlerLockOfURL() {
        try {
            Field factoryField = URL.class.getDeclaredField("streamHandlerLock");
            factoryField.setAccessible(true);
            return factoryField.get(null);
        } catch (Exception e) {
        }
        return null;
    }

}
