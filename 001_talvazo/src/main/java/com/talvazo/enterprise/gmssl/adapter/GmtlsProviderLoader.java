/*
 * Installs JCA security providers whose class names come from system properties. One list goes in
 * through initBesProvider and another through initExternalProvider, each at its own position in
 * the provider order. Both paths share initProvider, which loads each class and creates it with a
 * no-arg constructor.
 */
package com.talvazo.enterprise.gmssl.adapter;

import com.talvazo.enterprise.appserver.common.util.StringUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

public class GmtlsProviderLoader {

    private static final Log log = LogFactory
	    .getLog(GmtlsProviderLoader.class);

    private static final String gmtlsProviders = System.getProperty(
	    "com.talvazo.enterprise.gmtls.providers",
	    "com.talvazo.enterprise.cipher.BESCryptoProvider");

    /**
     * Defaults to one past the provider count at the moment this class loads, which puts the
     * entries last; providers added after that moment can leave this position short of the end.
     */
    private static final int gmtlsProvidersIndex = Integer.getInteger(
	    "com.talvazo.enterprise.gmtls.providers.index",
	    Security.getProviders().length + 1);

    private static final String gmtlsExternalProviders = System.getProperty(
	    "com.talvazo.enterprise.gmtls.external.providers",
	    "org.openeuler.BGMProvider");

    /**
     * Position 1 makes the external providers the most preferred.
     */
    private static final int gmtlsExternalProvidersIndex = Integer.getInteger(
	    "com.talvazo.enterprise.gmtls.external.providers.index", 1);

    public static void initBesProvider() {
	initProvider(gmtlsProviders, gmtlsProvidersIndex);
    }

    public static void initExternalProvider() {
	initProvider(gmtlsExternalProviders, gmtlsExternalProvidersIndex);
    }

    private static void initProvider(String gmtlsProviders,
	    int gmtlsProvidersIndex) {
	String providerClasses[] = Arrays.stream(gmtlsProviders.split(","))
		.map(String::trim).toArray(String[]::new);
	// insert in reverse so the listed order is kept at the given index
	for (int i = providerClasses.length - 1; i >= 0; i--) {
	    // For example, with "A,B" at index 1, B is inserted first, then A is inserted at 1 and
	    // pushes B to 2.
	    String clazz = providerClasses[i];
	    if (!StringUtils.isBlank(clazz)) {
		try {
		    ClassLoader classLoader = GmtlsProviderLoader.class
			    .getClassLoader();
		    Class<?> providerClass = classLoader.loadClass(clazz);
		    Object provider = providerClass.getDeclaredConstructor()
			    .newInstance();
		    Security.insertProviderAt((Provider) provider,
			    gmtlsProvidersIndex);
		} catch (Exception ex) {
		    // A class that fails to load or instantiate is only logged at debug level, and the
		    // remaining entries are still tried.
		    if (log.isDebugEnabled()) {
			log.debug("Failed to initialize provider: " + clazz, ex);
		    }
		}
	    }
	}
    }
}
