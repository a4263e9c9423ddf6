/*
 * Subtype for failing to reach any license server; LicenseHandler.register reacts to it by falling
 * back to its local cache.
 */
package com.talvazo.appserv.lic.client;

public class LicenseRemoteException
  extends LicenseClientException
{
  public LicenseRemoteException(String message)
  {
    super(message);
  }
}
