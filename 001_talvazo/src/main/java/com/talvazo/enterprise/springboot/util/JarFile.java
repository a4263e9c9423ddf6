/*
 * Wraps a Spring Boot loader archive through reflection, without naming the loader classes at
 * compile time. It tries org.springframework.boot.loader.jar.JarFile first and NestedJarFile
 * second. Each public method invokes the same-named method on the wrapped object. Any reflection
 * failure is logged at FINEST and gives null, or no effect for close. rootFile is the outer
 * archive that the NestedJarFile strategy needs to reach entries inside it.
 */
package com.talvazo.enterprise.springboot.util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

public class JarFile {
    private static final Logger logger = Logger.getLogger(JarFile.class.getName());

    /**
     * Null when neither loader class could be instantiated; every method then returns null or does
     * nothing.
     */
    private Object jarFile;

    /**
     * Set only by the File constructor; wrappers made from an existing loader object keep it null.
     */
    private File rootFile;

    /**
     * Used for loader objects that are already open, such as those produced by getNestedJarFile.
     */
    public JarFile(Object jarFile) {
        this.jarFile = jarFile;
    }

    public JarFile(File file) {
        this.rootFile = file;
        this.jarFile = getTarget(file);
    }

    /**
     * The classic loader is tried first; the NestedJarFile constructor is made accessible before
     * use. Returns null when both attempts fail.
     */
    private Object getTarget(File file) {
        try {
            Class<?> jarFileClass = Class.forName("org.springframework.boot.loader.jar.JarFile");
            Constructor<?> constructor = jarFileClass.getDeclaredConstructor(File.class);
            return constructor.newInstance(file);
        } catch (Exception ignored) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Class org.springframework.boot.loader.jar.JarFile not found");
            }
            try {
                Class<?> jarFileClass = Class.forName("org.springframework.boot.loader.jar.NestedJarFile");
                Constructor<?> constructor = jarFileClass.getDeclaredConstructor(File.class);
                constructor.setAccessible(true);
                return constructor.newInstance(file);
            } catch (Exception ignored1) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Class org.springframework.boot.loader.jar.NestedJarFile not found");
                }
            }
        }
        return null;
    }

    public Enumeration<JarEntry> entries() {
        if (jarFile != null) {
            try {
                // getDeclaredMethod sees only methods declared on the runtime class itself, so a
                // method the class only inherits makes this lookup throw.
                Method entriesMethod = jarFile.getClass().getDeclaredMethod("entries");
                Object result = entriesMethod.invoke(jarFile);
                return (Enumeration) result;
            } catch (Exception ignored) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Class " + jarFile.getClass().getName() + " entries method not found");
                }
            }
        }
        return null;
    }

    /**
     * The first strategy calls the classic loader's getNestedJarFile(ZipEntry) on the wrapped
     * object. If that fails for any reason, the second builds a NestedJarFile from rootFile and
     * the entry name, for example "BOOT-INF/lib/core.jar". The returned wrapper is owned by the
     * caller, who must close it.
     */
    public JarFile getNestedJarFile(JarEntry jarEntryTemp) {
        if (jarFile != null) {
            try {
                Class<?> jarFileClass = Class.forName("org.springframework.boot.loader.jar.JarFile");
                Method method = jarFileClass.getDeclaredMethod("getNestedJarFile", ZipEntry.class);
                method.setAccessible(true);
                // This fails when the wrapped object is not the classic loader class, and that
                // failure sends control to the second strategy.
                Object result = method.invoke(jarFile, jarEntryTemp);
                return new com.talvazo.enterprise.springboot.util.JarFile(result);
            } catch (Exception ignored) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Class org.springframework.boot.loader.jar.JarFile not found");
                }
                try {
                    Class<?> jarFileClass = Class.forName("org.springframework.boot.loader.jar.NestedJarFile");
                    Constructor<?> constructor = jarFileClass.getDeclaredConstructor(File.class, String.class);
                    Object result = constructor.newInstance(rootFile, jarEntryTemp.getName());
                    return new com.talvazo.enterprise.springboot.util.JarFile(result);
                } catch (Exception ignored1) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("Class org.springframework.boot.loader.jar.NestedJarFile not found");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null both when the archive has no manifest and when the reflective call fails;
     * callers treat the two the same.
     */
    public Manifest getManifest() {
        if (jarFile != null) {
            try {
                Method getManifestMethod = jarFile.getClass().getDeclaredMethod("getManifest");
                Object result = getManifestMethod.invoke(jarFile);
                return (Manifest) result;
            } catch (Exception ignored) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Class " + jarFile.getClass().getName() + " getManifest method not found");
                }
            }
        }
        return null;
    }

    /**
     * Errors are swallowed so that a caller's finally loop keeps closing the remaining archives.
     */
    public void close() {
        if (jarFile != null) {
            try {
                Method closeMethod = jarFile.getClass().getDeclaredMethod("close");
                closeMethod.invoke(jarFile);
            } catch (Exception ignored) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Class " + jarFile.getClass().getName() + " close method not found");
                }
            }
        }
    }

    /**
     * ClassPreventUtil compares these names to tell archives apart and prints them in its conflict
     * message.
     */
    public String getName() {
        if (jarFile != null) {
            try {
                Method getNameMethod = jarFile.getClass().getDeclaredMethod("getName");
                Object result = getNameMethod.invoke(jarFile);
                return (String) result;
            } catch (Exception ignored) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Class " + jarFile.getClass().getName() + " getName method not found");
                }
            }
        }
        return null;
    }
}
