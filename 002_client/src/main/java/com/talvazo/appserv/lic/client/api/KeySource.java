/*
 * Supplies the encoded payload from which LicenseHandler.fetchLicense decodes its DSA signing key.
 */
package com.talvazo.appserv.lic.client.api;

public abstract interface KeySource
{
  public abstract String getPayload();
}
