/*
 * Adds license details to the Spring Boot actuator info output under one "licenseInfo" entry,
 * building a new map of static Auth lookups each time contribute is called.
 */
package com.talvazo.enterprise.springboot.actuate.autoconfigure.metrics.web.bes;

import com.talvazo.appserv.lic.Auth;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;

public class InfoExtensionContributor implements InfoContributor {
	@Override
	public void contribute(Info.Builder builder) {
		Map<String, String> license = showLicInfo();
		// The whole map goes in as one nested detail, so every key appears under licenseInfo.
		builder.withDetail("licenseInfo", license);
	}

	/**
	 * 查询授权信息，以键值对形式返回
	 */
	private Map<String, String> showLicInfo() {
		Map<String, String> licenseInfo = new HashMap<>();
		licenseInfo.put("customerName", Auth.getCustomerName());
		licenseInfo.put("productTitle", Auth.getProductTitle());
		licenseInfo.put("productVersion", Auth.getProductVersion());
		licenseInfo.put("licenseType", Auth.getRegisterType());

		String expire = "";
		try {
			long expireTime = Auth.queryExpiry();
			// An expiry time of -1 is reported as "Unlimited", and any other value shows Auth's
			// expire date.
			if (expireTime == -1) {
				expire = "Unlimited";
			} else {
				expire = Auth.getExpireDate();
			}
		} catch (Exception exception) {
			// Only the expiry lookup is wrapped, so its failure becomes text in the value instead
			// of breaking the response.
			expire = "Exception : " + exception.getMessage();
		}

		licenseInfo.put("expiryDate", expire);
		licenseInfo.put("expireInterval", Auth.getExpireInterval());

		licenseInfo.put("registerFeature", Auth.getRegisterFeature());
		licenseInfo.put("serialNumber", Auth.getSerialNumber());
		licenseInfo.put("projectName", Auth.getProjectName());
		licenseInfo.put("registerDescription", Auth.getRegisterDescription());

		return licenseInfo;
	}
}
