/*
 * Unchecked error that the license client raises for failed license operations, carrying only a
 * message.
 */
package com.talvazo.appserv.lic.client;

public class LicenseClientException
  extends RuntimeException
{
  public LicenseClientException(String message)
  {
    super(message);
  }
}
