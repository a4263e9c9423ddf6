/*
 * Builds a string map of configuration settings and uses it to create one shared ConfigProvider.
 * getConfigProperites gathers entries from an optional properties file named by a system property,
 * then from system properties. getConfigProvider loads the class named in that map, instantiates
 * it and caches it in a static field, so later calls return the cached instance whatever map they
 * pass.
 */
package com.talvazo.enterprise.config.provider;

import com.talvazo.enterprise.appserver.common.util.CollectionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigProviderFactory {
    private static volatile ConfigProvider configProvider;

    public static Map<String, String> getConfigProperites() {
	Map<String, String> configPropertis = new HashMap<String, String>();

	// add config provider properties file
	Properties providerProps = new Properties();
	String propsFileLocation = System
		.getProperty(ConfigProvider.PROVIDER_PROP_FILE);
	// When this system property is unset no file is read and only system properties are copied.
	if (propsFileLocation != null) {
	    File propsFile = new File(propsFileLocation);
	    InputStream fIn = null;
	    try {
		// A path on disk is tried first; otherwise the same string is looked up as a class-path
		// resource, and a missing resource leaves the file properties empty.
		if (propsFile.exists()) {
		    fIn = new FileInputStream(propsFile);
		} else {
		    ClassLoader contextLoader = Thread.currentThread()
			    .getContextClassLoader();
		    fIn = contextLoader.getResourceAsStream(propsFileLocation);
		}

		if (fIn != null) {
		    providerProps.load(fIn);
		}
	    } catch (IOException e) {
		throw new IllegalStateException(
			"Could not read config provider properties file "
				+ propsFileLocation, e);
	    } finally {
		if (fIn != null) {
		    try {
			fIn.close();
		    } catch (IOException e2) {
		    }
		}
	    }
	}
	if (!providerProps.isEmpty()) {
	    CollectionUtils.copyProperties(providerProps, configPropertis);
	}

	// add system properties
	CollectionUtils.copyProperties(System.getProperties(),
		configPropertis, ConfigProvider.PROVIDER_PREFIX);
	return configPropertis;
    }

    /**
     * Synchronized so that concurrent first calls create only one provider.
     */
    public static synchronized ConfigProvider getConfigProvider(
	    Map<String, String> configProperties) throws ConfigProviderException {
	if (configProvider != null) {
	    return configProvider;
	}

	String configProviderClass = configProperties
		.get(ConfigProvider.PROVIDER_CLASS);
	// This check sits outside the try, so it throws its own message rather than the wrapped
	// instantiation error.
	if (configProviderClass == null) {
	    throw new ConfigProviderException("Missing property: "
		    + ConfigProvider.PROVIDER_CLASS + "!");
	}
	ClassLoader loader = Thread.currentThread().getContextClassLoader();
	try {
	    Class providerClass = loader.loadClass(configProviderClass);
	    ConfigProvider configProvider;
	    // A constructor taking a Map receives the whole properties map; classes without one fall
	    // back to their no-arg constructor.
	    try {
		Constructor constructor = providerClass
			.getConstructor(Map.class);
		configProvider = (ConfigProvider) constructor
			.newInstance(configProperties);
	    } catch (NoSuchMethodException nmEx) {
		configProvider = (ConfigProvider) providerClass.newInstance();
	    }
	    // The local variable shadows the field, so the cache is set through the qualified name.
	    ConfigProviderFactory.configProvider = configProvider;
	    return configProvider;
	} catch (Throwable ex) {
	    String errMsg = String.format(
		    "Could not instantiate config provider %s!",
		    configProviderClass);
	    throw new ConfigProviderException(errMsg, ex);
	}
    }
}
