/*
 * Describes the application asking for a license; LicenseHandler.register builds one server
 * request for each entry of getProductVersions.
 */
package com.talvazo.appserv.lic.client.api;

import java.util.List;

public abstract interface LicenseSettings
{
  public abstract String getName();
  
  public abstract String getProductName();
  
  public abstract List<String> getProductVersions();
  
  public abstract String getNamespace();
  
  public abstract String getGroup();
}
