/*
 * Answers license queries for a product by reading the license held by LicenseManager. The
 * constructor points the manager at a license path, loads it, and records the product name and
 * version in ProductRegistry. verify then registers each product, requires a valid license and
 * checks for a named restriction group. Remaining days, license details, and the encoder and
 * decryptor used by LicenseHandler.fetchLicense are also exposed here. Trial queries return fixed
 * values and release does nothing.
 */
package com.talvazo.appserv.lic.client.impl;

import com.talvazo.appserv.lic.LicenseClient;
import com.talvazo.appserv.lic.LicenseConstants;
import com.talvazo.appserv.lic.LicenseExpiryException;
import com.talvazo.appserv.lic.LicenseInfo;
import com.talvazo.appserv.lic.LicenseType;
import com.talvazo.appserv.lic.UnsupportRegisterTypeException;
import com.talvazo.appserv.lic.client.LicenseClientException;
import com.talvazo.appserv.lic.client.handler.bean.License;
import com.talvazo.appserv.lic.client.handler.bean.RestrictionGroup;
import com.talvazo.appserv.lic.manager.LicenseManager;
import com.talvazo.appserv.lic.manager.VersionUtil;
import com.talvazo.appserv.lic.manager.product.ProductRegistry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

public class LicenseClientImpl
  implements LicenseClient
{
  private final LicenseManager licenseManager;
  
  public LicenseClientImpl(String licensePath, String name, String version)
  {
    this.licenseManager = LicenseManager.getInstance();
    // init with the path must come before load.
    LicenseManager.init(licensePath);
    this.licenseManager.load();
    ProductRegistry registry = ProductRegistry.getInstance();
    registry.setName(name);
    registry.setVersion(version);
  }
  
  @Override
  public boolean hasRestrictionGroup(String groupName)
  {
    // Exact, case-sensitive match on group name; a null groupName matches nothing.
    for (Iterator iterator = this.licenseManager.getLicense().getRestrictionGroups().iterator(); iterator.hasNext();)
    {
      RestrictionGroup group;
      if ((group = (RestrictionGroup)iterator.next()).getName().equals(groupName)) {
        return true;
      }
    }
    return false;
  }
  
  private boolean checkNotExpired()
    throws LicenseExpiryException
  {
    try
    {
      if (false) {
        // isValid() throws LicenseClientException without declaring it
        throw (LicenseClientException)null;
      }
      // An invalid license becomes LicenseExpiryException. A LicenseClientException from isValid
      // is converted to the same type below, so callers handle one checked exception.
      if (!this.licenseManager.isValid()) {
        throw new LicenseExpiryException("License has already expired.");
      }
      return true;
    }
    catch (LicenseClientException exception)
    {
      throw new LicenseExpiryException(exception.getMessage());
    }
  }
  
  @Override
  public boolean verify(String identifier, String groupName, String... productNames)
    throws LicenseExpiryException
  {
    ProductRegistry registry = ProductRegistry.getInstance();
    String[] products;
    int count = (products = productNames).length;
    for (int index = 0; index < count; index++)
    {
      String product = products[index];
      // Each name is registered with a hyphen and the full version appended. This happens before
      // the validity check, so products stay registered even when verify throws.
      registry.register(product + "-" + VersionUtil.getFullVersion());
    }
    // Throws rather than returning false when the license is no longer valid.
    checkNotExpired();
    if (hasRestrictionGroup(groupName)) {
      return true;
    }
    return false;
  }
  
  /**
   * Adds one day minus 1 ms before dividing by 86,400,000 ms, so 1.5 days left (129,600,000 ms)
   * gives 215,999,999 / 86,400,000 = 2, and exactly one day gives 1. The division truncates toward
   * zero, so a license 1.5 days past expiry still gives 0.
   */
  public long computeRemainingDays()
  {
    String licenseType = this.licenseManager.getLicense().getLicenseType();
    long expireTime = this.licenseManager.getLicense().getExpireTime();
    // -1 stands for no expiry: NORMAL and PRIVATE licenses, an expire time of -1, and a CUSTOMIZE
    // license with expire time 0.
    if ((Objects.equals(licenseType, LicenseType.NORMAL.toString())) || (Objects.equals(licenseType, LicenseType.PRIVATE.toString())) || (expireTime == -1L)) {
      return -1L;
    }
    if ((Objects.equals(licenseType, LicenseType.CUSTOMIZE.toString())) && (expireTime == 0L)) {
      return -1L;
    }
    // rounds up to whole days
    return (expireTime - System.currentTimeMillis() + 86399999L) / 1000L / 3600L / 24L;
  }
  
  @Override
  public long getRemainingDays(String name)
  {
    // Gives the same figure for every name, since the name is not consulted.
    return computeRemainingDays();
  }
  
  @Override
  public long getTrialTime()
  {
    // Fixed answer; this client never reports a trial.
    return 0L;
  }
  
  @Override
  public boolean isTrial()
  {
    return false;
  }
  
  @Override
  public String getRegisterType()
  {
    return LicenseConstants.CLIENT_REGISTER_TYPE;
  }
  
  @Override
  public LicenseInfo getLicenseInfo(String name)
    throws UnsupportRegisterTypeException
  {
    LicenseInfo info = new LicenseInfo();
    License license = this.licenseManager.getLicense();
    info.setNamespace(license.getNamespace());
    info.setDesc(license.getDesc());
    info.setFeatures(license.getFeatures());
    info.setGroup(license.getGroup());
    info.setProductName(license.getProductName());
    LicenseInfo.setLicenseType(info, license.getLicenseType());
    long expireTime;
    // Only a positive expire time is formatted, in local time; otherwise the field stays unset.
    if ((expireTime = license.getExpireTime()) > 0L) {
      info.setExpireTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expireTime)));
    }
    info.setProductVersion(license.getProductVersion());
    info.setSerialNumber(license.getSerialNumber());
    // Fingerprints are passed as the collection's string form.
    info.setFingerprints(license.getFingerprints().toString());
    info.setCount(license.getCount());
    return info;
  }
  
  @Override
  public void release(String name) {}
  
  public static Base64Encoder getEncoder()
  {
    // Encoder that fetchLicense uses for the public key and the signature.
    return Base64Encoder.INSTANCE;
  }
  
  public static ByteDecryptor getDecryptor()
  {
    // Decryptor that fetchLicense uses for the key payload and the server's encrypted fields.
    return ByteDecryptor.INSTANCE;
  }
}
