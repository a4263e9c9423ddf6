package com.talvazo.enterprise.webtier.servlets;

/**
 * use for collecting legacy servlets classes
 */
@Deprecated
public class Constants {

	/**
	 * The package name for this package.
	 */
	public static final String Package = "com.talvazo.enterprise.webtier.servlets";
}
