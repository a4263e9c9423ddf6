/*
 * Picks a URL stream handler from factories that are held only through weak references, so
 * registering a factory does not keep it alive. Lookup first searches the context class loader and
 * its parents for a factory registered under that loader. It then falls back to trying every
 * registered factory in registration order, dropping cleared references as it goes. The map and
 * the list are shared state, guarded by the instance lock.
 */
package com.talvazo.enterprise.webtier.webresources;

import java.lang.ref.WeakReference;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;

public class CombinedURLStreamHandlerFactory implements URLStreamHandlerFactory {

    //cache of class loader to factory
    private final WeakHashMap<ClassLoader, WeakReference<URLStreamHandlerFactory>> factoriesByLoader = new WeakHashMap<ClassLoader, WeakReference<URLStreamHandlerFactory>>();
    //registered factories
    private final LinkedList<WeakReference<URLStreamHandlerFactory>> factories = new LinkedList<WeakReference<URLStreamHandlerFactory>>();

    //register factory
    public synchronized void addURLStreamHandlerFactory(URLStreamHandlerFactory factory) {
        if (factory != null) {
            // A second factory whose class has the same loader replaces the earlier map entry, but
            // both stay in the list.
            factoriesByLoader.put(factory.getClass().getClassLoader(), new WeakReference<URLStreamHandlerFactory>(factory));
            factories.add(new WeakReference<URLStreamHandlerFactory>(factory));
        }
    }

    /**
     * 第一先看下当前的类加载器是否能获得创建的对象，否则再循环遍历
     */
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URLStreamHandler handler = null;

        // A null context loader skips the loader lookup and goes straight to the list scan.
        if (loader != null) {
            URLStreamHandlerFactory factory = getHandlerByClassLoader(loader);
            if (factory != null) {
                handler = factory.createURLStreamHandler(protocol);
                // A factory that returns null here does not end the search; the list scan can ask
                // that same factory again.
                if (handler != null) {
                    return handler;
                }
            }
        }

        //遍历已注册的工厂，同时清除已被回收的引用
        synchronized (this) {
            Iterator<WeakReference<URLStreamHandlerFactory>> iterator = factories.iterator();
            while (iterator.hasNext()) {
                WeakReference<URLStreamHandlerFactory> factoryRef = iterator.next();
                URLStreamHandlerFactory factory = factoryRef.get();
                if (factory != null) {
                    handler = factory.createURLStreamHandler(protocol);
                    if (handler != null) {
                        return handler;
                    }
                } else {
                    // Only list entries are pruned here; map entries disappear when their loader
                    // key is collected.
                    iterator.remove();
                }
            }
        }

        // Returning null lets java.net.URL fall back to its built-in handlers.
        return null;
    }

    private synchronized URLStreamHandlerFactory getHandlerByClassLoader(ClassLoader loader) {
        ClassLoader lookupLoader = loader;

        while (lookupLoader != null) {
            WeakReference<URLStreamHandlerFactory> factoryRef = factoriesByLoader.get(lookupLoader);
            URLStreamHandlerFactory factory = factoryRef != null ? factoryRef.get() : null;

            if (factory != null) {
                return factory;
            }

            // For example, with a chain of webapp loader, then shared loader, then system loader,
            // a factory registered under the shared loader is found from a webapp context loader.
            lookupLoader = lookupLoader.getParent();
        }

        return null;
    }
}
