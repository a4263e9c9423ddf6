package com.talvazo.appserv.lic.client.info;

/**
 * JSON body of every request to the license server: who asks, for which product version, and for
 * how many hours the lease lasts.
 */
public class ApplicationInfo {

    private String idKey;
    private String productName;
    private String productVersion;
    private String name;
    private String namespace;
    private String group;
    private Integer tenancy;
    private Integer tenancyPeriod;

    public void setIdKey(String idKey) {
        this.idKey = idKey;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setTenancy(Integer tenancy) {
        this.tenancy = tenancy;
    }

    public void setTenancyPeriod(Integer tenancyPeriod) {
        this.tenancyPeriod = tenancyPeriod;
    }
}
