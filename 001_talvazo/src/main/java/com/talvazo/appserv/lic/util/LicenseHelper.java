/*
 * Reads license state for the application server through Auth, always using the install root from
 * AppServerPaths. The feature check passes the feature list and a fixed product name to Auth.check
 * and turns any exception into false. Reading the license loads a LicenseInfo, copies its trimmed
 * fields into a new LicData and returns null if loading throws.
 */
package com.talvazo.appserv.lic.util;

import com.talvazo.appserv.lic.Auth;
import com.talvazo.appserv.lic.support.appserver.AppServerPaths;
import com.talvazo.appserv.lic.support.appserver.LicData;
import com.talvazo.appserv.lic.support.appserver.LicenseInfo;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseHelper {

    public static boolean isFeatureAuthorized(String featureList) {

        // Null is refused before Auth is consulted.
        if (featureList == null) {
            return false;
        }
        boolean suc = false;
        try {
            final String productRoot = AppServerPaths.installRoot;
            final String productName = "Standard";
            // The product name is fixed, so every check runs against the same product name with
            // the install root from AppServerPaths.
            suc = Auth.check(productRoot, featureList, productName);
        } catch (Exception ex) {
            suc = false;
            // Any exception from the check is logged at SEVERE and reported as not authorized
            // rather than thrown to the caller.
            Logger.getLogger(LicenseHelper.class.getName()).log(Level.SEVERE, ex.getMessage());
        }
        return suc;
    }

    public static LicData readLicData() {
        // A null file makes loadLicData use Auth.loadLicense on the install root instead of
        // reading a given file.
        return loadLicData(null);

    }

    /**
     * 读取内部license文件
     * @param licFile license文件
     * @return license信息
     */
    private static LicData loadLicData(File licFile) {
       LicData licData = null;
        try {
            final String productRoot = AppServerPaths.installRoot;
            LicenseInfo info = null;

            if(licFile != null)
            {
                info = Auth.loadLicenseFile(productRoot,licFile);
            }
            else
            {
                info = Auth.loadLicense(productRoot);
            }
            // Created only after loading succeeds, so a load failure returns null, while a failure
            // after this point returns a partly filled LicData.
            licData = new LicData();
            licData.setProductName(LicenseUtils.toTrimmedString(info.getCustomerName()));
            licData.setDescription(LicenseUtils.toTrimmedString(info.getRegisterDescription()));
            licData.setProductVersion(LicenseUtils.toTrimmedString(info.getExpiryDate()));
            licData.setFeature(LicenseUtils.toTrimmedString(info.getRegisterFeature()));
            licData.setProductName2(LicenseUtils.toTrimmedString(info.getProductTitle()));
            licData.setProductVersion2(LicenseUtils.toTrimmedString(info.getProductVersion()));
            licData.setSerialNumber(LicenseUtils.toTrimmedString(info.getSerialNumber()));
            LicenseUtils.toTrimmedString(info.getRegisterCode());

            long expiryDay = 0;
            try {
                // A failure here is caught on its own so the remaining fields are still filled,
                // with the expiry left at 0.
                expiryDay = Auth.queryExpiry(productRoot);
            } catch (Exception ex) {
                Logger.getLogger(LicenseHelper.class.getName()).log(Level.SEVERE, ex.getMessage());
            }
            licData.setExpiryDay(expiryDay+"");
            licData.setTermType(info.getTermType()+"");
            licData.setRegisterType(LicenseUtils.toTrimmedString(info.getLicenseType()));
            licData.setCpuAccount(info.getRank());
            licData.setProjectName(info.getProjectName());
        } catch (Exception ex) {
            Logger.getLogger(LicenseHelper.class.getName()).log(Level.SEVERE, ex.getMessage());
        }
        return licData;
    }
}
