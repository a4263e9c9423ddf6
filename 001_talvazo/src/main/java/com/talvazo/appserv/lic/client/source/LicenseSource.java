/*
 * Read-only description of a license's name, product, versions, namespace, group and type.
 */
package com.talvazo.appserv.lic.client.source;

import java.util.List;

public interface LicenseSource {

	String getName();

	 String getProductName();

	 List<String> getProductVersions();

	 String getNamespace();

	 String getGroup();

	 String getLicenseType();

}
