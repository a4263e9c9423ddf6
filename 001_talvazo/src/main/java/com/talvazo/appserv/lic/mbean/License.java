/*
 * Answers license queries by calling Auth with the install root that AppServerPaths resolves once,
 * when it is first loaded. isFeatureAuthorized gives a yes/no answer for one feature. readLicData
 * copies the loaded LicenseInfo into a LicData together with the days remaining. Both methods log
 * failures at SEVERE instead of throwing them.
 */
package com.talvazo.appserv.lic.mbean;

import com.talvazo.appserv.lic.Auth;
import com.talvazo.appserv.lic.support.appserver.AppServerPaths;
import com.talvazo.appserv.lic.support.appserver.LicData;
import com.talvazo.appserv.lic.support.appserver.LicenseInfo;
import com.talvazo.appserv.lic.util.LicenseUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class License implements LicenseMBean {
	
	
	/**
	 * A null feature returns false without calling Auth; any exception from the check is logged
	 * and also yields false.
	 */
	public boolean isFeatureAuthorized(String feature) {
		if(feature == null) {
			return false;
		}
		
		boolean flag = false;
		try {
			flag = Auth.check(AppServerPaths.installRoot, feature, "Standard");
		} catch (Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage());
		}
		
		return flag;
	}


	/**
	 * Returns null only if Auth.loadLicense throws; a failure after the LicData is created is
	 * logged and leaves it partly filled.
	 */
	public LicData readLicData()  {
		LicData data = null;
		try {
			LicenseInfo info = Auth.loadLicense(AppServerPaths.installRoot);
			data = new LicData();
			// LicData's setProductName stores into its customerName field and setProductVersion
			// into expiryDate, so these calls carry the customer name and expiry date.
			data.setProductName(LicenseUtils.toTrimmedString(info.getCustomerName()));
			data.setDescription(LicenseUtils.toTrimmedString(info.getRegisterDescription()));
			data.setProductVersion(LicenseUtils.toTrimmedString(info.getExpiryDate()));
			data.setFeature(LicenseUtils.toTrimmedString(info.getRegisterFeature()));
			data.setProductName2(LicenseUtils.toTrimmedString(info.getProductTitle()));
			data.setProductVersion2(LicenseUtils.toTrimmedString(info.getProductVersion()));
			data.setSerialNumber(LicenseUtils.toTrimmedString(info.getSerialNumber()));
			
			LicenseUtils.toTrimmedString(info.getRegisterCode());
			long dateRemaining = 0;
			try {
				//获取剩余天数
				dateRemaining = Auth.queryExpiry(AppServerPaths.installRoot);
			} catch (Exception e) {
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage());
			}

			// If queryExpiry failed, dateRemaining is still 0, so the stored text is "0".
			data.setExpiryDay(dateRemaining + "");
			data.setTermType(info.getTermType() + "");
			
			data.setRegisterType(LicenseUtils.toTrimmedString(info.getLicenseType()));
			
		} catch (Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage());
		}
		return data;
	}

}
