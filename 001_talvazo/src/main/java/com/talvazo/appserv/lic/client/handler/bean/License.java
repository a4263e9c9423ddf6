/*
 * Holds one license as plain fields with accessors, filled from outside. Only the license type,
 * the binding client identity and the cache expiry time have setters; every other field is
 * read-only through this class. Getters return the stored references as they are, with no copying
 * or defaulting.
 */
package com.talvazo.appserv.lic.client.handler.bean;

import java.util.List;

/**
 * A license granted by the license server (read from its JSON), also kept in the local cache.
 * expireTime is in milliseconds; -1 means it never expires.
 */
public class License {

    /**
     * LicenseTypeMapper.fromEdition gives such a name from an edition: "NORMAL" becomes NORMAL's
     * toString, and an unmatched edition is kept unchanged.
     */
    private String licenseType;
    private String distributionEdition;
    private String bindingClientIdentify;
    private long cacheExpireTime;
    private long expireTime;
    private String productName;
    private String productVersion;
    private String group;
    private String namespace;
    private String desc;
    private String features;
    private String serialNumber;
    private Object fingerprints;
    /**
     * Primitive fields left unset read as 0 (count, expireTime, cacheExpireTime), while object
     * fields read as null.
     */
    private int count;
    private List<RestrictionGroup> restrictionGroups;

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getDistributionEdition() {
        return distributionEdition;
    }

    public String getBindingClientIdentify() {
        return bindingClientIdentify;
    }

    public void setBindingClientIdentify(String bindingClientIdentify) {
        this.bindingClientIdentify = bindingClientIdentify;
    }

    public void setCacheExpireTime(long cacheExpireTime) {
        this.cacheExpireTime = cacheExpireTime;
    }

    /**
     * Callers must check for -1 before comparing this value with the current time, or a license
     * that never expires would look long expired.
     */
    public long getExpireTime() {
        return expireTime;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getGroup() {
        return group;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getDesc() {
        return desc;
    }

    public String getFeatures() {
        return features;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Object getFingerprints() {
        return fingerprints;
    }

    public int getCount() {
        return count;
    }

    /**
     * This is the license's own list, not a copy, so a change made through it changes the license.
     */
    public List<RestrictionGroup> getRestrictionGroups() {
        return restrictionGroups;
    }
}
