/*
 * Adds a "licenseInfo" detail to the actuator info output, made from the LicData returned by
 * LicenseHelper.readLicData. When that call returns null, the detail is an empty map.
 */
package com.talvazo.enterprise.springboot.actuate.autoconfigure.metrics.web.bes;

import com.talvazo.appserv.lic.support.appserver.LicData;
import com.talvazo.appserv.lic.util.LicenseHelper;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;

public class InfoExtensionContributor implements InfoContributor {

    @Override
    public void contribute(Info.Builder builder) {
        // showLicInfo builds a new map on every call, so no map is shared between contributions.
        Map<String, String> licenseInfo = this.showLicInfo();
        builder.withDetail("licenseInfo", licenseInfo);
    }

    /**
     * Copies nine LicData values into a HashMap under fixed keys. A null value is stored as null,
     * since HashMap accepts null values.
     */
    private Map<String, String> showLicInfo() {
        Map<String, String> licenseInfo = new HashMap<>();
        LicData licData = LicenseHelper.readLicData();
        // No licence data while the licence cannot be read: the entry is then empty.
        if (licData == null) {
            return licenseInfo;
        }

        // Some keys differ from the getter names, for example productTitle comes from
        // getProductName and licenseType from getRegisterType.
        licenseInfo.put("customerName", licData.getCustomerName());
        licenseInfo.put("productTitle", licData.getProductName());
        licenseInfo.put("productVersion", licData.getProductVersion());
        licenseInfo.put("licenseType", licData.getRegisterType());
        licenseInfo.put("expiryDate", licData.getExpiryDate());
        licenseInfo.put("registerFeature", licData.getFeature());
        licenseInfo.put("serialNumber", licData.getSerialNumber());

        licenseInfo.put("projectName", licData.getProjectName());
        licenseInfo.put("registerDescription", licData.getDescription());

        return licenseInfo;
    }

}
