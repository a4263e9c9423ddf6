/*
 * Serializable value object that carries license details as strings, plus a CPU count, for callers
 * such as License.readLicData. Several setters write a field other than the one their name
 * suggests. Choose the getter by the field the setter writes, not by the setter's name.
 */
package com.talvazo.appserv.lic.support.appserver;

import java.io.Serializable;

public class LicData implements Serializable {

    /**
     * 客户名称
     */
    private String customerName;
    /**
     * 授权书标题
     */
    private String productName;
    /**
     * 授权服务功能描述
     */
    private String description;
    /**
     * 到期日期
     */
    private String expiryDate;
    /**
     * 授权服务功能
     */
    private String feature;
    /**
     * 授权服务版本
     */
    private String productVersion;
    /**
     * 授权证书序列号
     */
    private String serialNumber;

    /**
     * 剩余到期天数
     */
    private String expiryDay;
    /**
     * 期限类型
     */
    private String termType;
    /**
     * 注册类型
     */
    private String registerType;
    /**
     * 项目名称
     */
    private String projectName;

    /**
     * cpu总个数
     */
    private int cpuAccount;

    /**
     * Every field starts null and cpuAccount starts at 0.
     */
    public LicData() {

    }

    public String getCustomerName() {
        return customerName;
    }

    /**
     * Writes customerName, which getCustomerName returns; productName is set by setProductName2.
     */
    public final void setProductName(String customerName) {
        this.customerName = customerName;
    }

    public String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * Writes expiryDate, read back through getExpiryDate; productVersion is set by
     * setProductVersion2.
     */
    public final void setProductVersion(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getFeature() {
        return feature;
    }

    public final void setFeature(String feature) {
        this.feature = feature;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * Writes productName, the value getProductName returns.
     */
    public final void setProductName2(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    /**
     * Writes productVersion, the value getProductVersion returns.
     */
    public final void setProductVersion2(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public final void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getExpiryDay() {
        return expiryDay;
    }

    /**
     * Remaining days as text; License.readLicData writes "0" when the expiry query fails.
     */
    public final void setExpiryDay(String expiryDay) {
        this.expiryDay = expiryDay;
    }

    /**
     * Holds whatever text the caller gives; License.readLicData stores the term type concatenated
     * with an empty string.
     */
    public String getTermType() {
        return termType;
    }

    public final void setTermType(String termType) {
        this.termType = termType;
    }

    public String getRegisterType() {
        return registerType;
    }

    public final void setRegisterType(String registerType) {
        this.registerType = registerType;
    }

    /**
     * Pairs are joined with no separator, as in productName:PcustomerName:C..., and projectName
     * and cpuAccount are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("productName:").append(productName).append("customerName:").append(customerName);
        sb.append("productVersion:").append(productVersion).append("expiryDate:").append(expiryDate);
        sb.append("serialNumber:").append(serialNumber).append("feature:").append(feature);
        sb.append("description:").append(description).append("expiryDay:").append(expiryDay);
        sb.append("termType:").append(termType).append("registerType:").append(registerType);
        return sb.toString();

    }

    public String getProjectName() {
        return projectName;
    }

    public final void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * License.readLicData sets neither projectName nor cpuAccount, so those stay null and 0 there.
     */
    public int getCpuAccount() {
        return cpuAccount;
    }

    public final void setCpuAccount(int cpuAccount) {
        this.cpuAccount = cpuAccount;
    }

}
