package com.talvazo.appserv.lic.client;

public class LicenseClientException
  extends Exception
{
  public LicenseClientException(String message)
  {
    super(message);
  }
}
