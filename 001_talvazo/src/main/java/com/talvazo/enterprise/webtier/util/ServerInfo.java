/*
 * Builds server version strings from VersionUtil and from a bundled ServerInfo.properties resource
 * that is read once, when the class loads. The "com.talvazo.product.type" system property decides
 * where patch information comes from. The "Lite" type, in any case, uses VersionUtil. Every other
 * type uses the resource's version.patch and version.built values.
 */
package com.talvazo.enterprise.webtier.util;

import com.talvazo.enterprise.appserver.common.util.VersionUtil;
import org.apache.tomcat.util.ExceptionUtils;

import java.io.InputStream;
import java.util.Properties;

public class ServerInfo {
    private static final String versionBuilt;
	private static final String versionPatch;
	private static final String PATCH_VERSION = "PatchVersion";

    static {
        String built = null;
		String patch = null;
        Properties props = new Properties();

        // When the resource is missing, the stream is null, props.load throws
        // NullPointerException, and the catch leaves both fields null. handleThrowable rethrows
        // only fatal errors.
        try (InputStream is = ServerInfo.class.getResourceAsStream("/com/talvazo/enterprise/webtier/util/ServerInfo.properties")) {
            props.load(is);
            built = props.getProperty("version.built");
            patch = props.getProperty("version.patch");
        } catch (Throwable t) {
            ExceptionUtils.handleThrowable(t);
        }
        versionBuilt = built;
		versionPatch = patch;
    }

    public static String getServerInfo() {
        return VersionUtil.getServerInfo();
    }

    /**
     * The server's version number, for example "9.5.5".
     */
    public static String getServerNumber() {
        return VersionUtil.getBuildVersion();
    }

    public static String getVersionBuilt() {
        return versionBuilt;
    } 
 
    public static String getFullVersion() {
        String version = getServerInfo();
		String patch = getPatchVersion();
        if (!"".equals(patch.trim())) {
            version += ("\r\n" + patch);
        } else {
            version += "\r\n" + getVersionBuilt();
		}
        return version;
    }
	
	/**
	 * Return the patch version for BES application server.
	 * The application of checking the version of application server should use this method.
	 */
	public static String getPatchVersion() {
		String type = System.getProperty("com.talvazo.product.type");
		// ok requires a non-null, non-empty string, so an unset type takes the else branches.
		if (ok(type) && "Lite".equalsIgnoreCase(type)) {
			return VersionUtil.getPatchVersion();
		} else if (ok(versionPatch)) {
			return "(patch time " + getVersionBuilt() + ") (patch build " + getVersionPatch() + ")";
		} else {
			return "";
		}
	}
	
	/**
	 * Return the version for BES application server, made of the product name,
	 * the product type if set, the major version and the build version.
	 */
	public static String getJmxServerVersion() {
		// For example, with type "Lite" the result is "<product> Lite <major> (build 9.5.5)". With
		// no type, both the type and its leading space are left out.
		StringBuilder sb = new StringBuilder(VersionUtil.getProductName());
		String type = System.getProperty("com.talvazo.product.type");
		if (ok(type)) {
			sb.append(' ').append(type);
		}
		sb.append(' ').append(VersionUtil.getVersionMajor());
		sb.append(" (build ").append(VersionUtil.getBuildVersion()).append(")");
		return sb.toString();
	}
	
	/**
	 * Return the patch version for BES application server.
	 */
	public static String getJmxPatchVersion() {
		String type = System.getProperty("com.talvazo.product.type");
		if (ok(type) && "Lite".equalsIgnoreCase(type)) {
			// For Lite, the raw PatchVersion property is returned without the "BES" prefix that
			// getVersionPatch adds.
			return VersionUtil.getPatchProperties().getProperty(PATCH_VERSION);
		} else {
			return getVersionPatch();
		}
	}
	
	/**
	 * Return the patch version for BES application server without patch time.
	 */
	public static String getPatchVersionWithoutTime() {
		String version = null;
		String type = System.getProperty("com.talvazo.product.type");
		if (ok(type) && "Lite".equalsIgnoreCase(type)) {
			version = VersionUtil.getPatchProperties().getProperty(PATCH_VERSION);
		} else {
			version = getVersionPatch();
		}
		if (ok(version)) {
			return "(patch build " + version + ")";
		} else {
			return "";
		}
	}
	
    public static String getVersionPatch() {
        if (ok(versionPatch)) {
	        // BES<build version>.<patch>
			StringBuilder sb = new StringBuilder("BES");
	        sb.append(VersionUtil.getBuildVersion()).append(".").append(versionPatch);
	        return sb.toString();
        }
        return "";
    }
    
    private static boolean ok(String s) {
    	// Only null and the empty string fail. A string made only of spaces passes.
    	return s != null && s.length() > 0;
    }
    
    public static void main(String[] args) {
		System.out.println(VersionUtil.getFullVersion());
	}
}
