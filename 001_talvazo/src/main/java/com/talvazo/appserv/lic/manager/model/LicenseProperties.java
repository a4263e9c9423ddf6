/*
 * Process-wide mutable singleton holding the product attributes that LicenseConfig reports. The
 * product name is fixed at BES and has no setter. Namespace, group and license type start empty
 * and are set by ManagerLicenseService's constructor. Product versions start as an empty list that
 * only grows through addProductVersion, since nothing here removes entries.
 */
package com.talvazo.appserv.lic.manager.model;

import java.util.ArrayList;
import java.util.List;

/**
 * @title LicenseProperties
 * @desc license属性
 */
public final class LicenseProperties {

    private static final LicenseProperties INSTANCE = new LicenseProperties();

    private String productName;

    private List<String> productVersions;

    private String namespace;

    private String group;

    private String licenseType;

    private LicenseProperties() {
        this.productName = "BES";
        this.productVersions = new ArrayList<>();
        this.namespace = "";
        this.group = "";
        this.licenseType = "";
    }

    public static LicenseProperties getInstance() {
        return INSTANCE;
    }

    public final String getProductName() {
        return productName;
    }

    public final List<String> getProductVersions() {
        // Returns the live list rather than a copy, so callers see later additions and can change
        // its contents.
        return this.productVersions;
    }

    /**
     * There is no duplicate check, so the same version string can be added any number of times.
     */
    public final void addProductVersion(String productVersion) {
        this.productVersions.add(productVersion);
    }

    public final String getNamespace() {
        return namespace;
    }

    public final void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public final String getGroup() {
        return group;
    }

    public final void setGroup(String group) {
        this.group = group;
    }

    public final String getLicenseType() {
        return this.licenseType;
    }

    public final void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    @Override
    public final String toString() {
        return "LicenseProperties{" +
                "productName='" + productName + '\'' +
                ", productVersion='" + productVersions + '\'' +
                ", namespace='" + namespace + '\'' +
                ", group='" + group + '\'' +
                '}';
    }

}
