/*
 * Serves LicenseApi calls from the single license held by the LicenseManager singleton. The
 * constructor sets the server URL, initializes the manager and stores the namespace, group and
 * product type in the LicenseContext singleton, so it must run before any query. check records
 * product versions, confirms the license has not expired, then looks for a restriction group named
 * after the group. The remaining methods read expiry and descriptive fields from the same license
 * object.
 */
package com.talvazo.appserv.lic.client.local;

import com.talvazo.appserv.lic.LicenseApi;
import com.talvazo.appserv.lic.LicenseExpiryException;
import com.talvazo.appserv.lic.UnsupportRegisterTypeException;
import com.talvazo.appserv.lic.client.LicenseClientException;
import com.talvazo.appserv.lic.client.handler.bean.License;
import com.talvazo.appserv.lic.client.handler.bean.RestrictionGroup;
import com.talvazo.appserv.lic.LicenseUtil;
import com.talvazo.appserv.lic.manager.LicenseManager;
import com.talvazo.appserv.lic.manager.VersionUtil;
import com.talvazo.appserv.lic.manager.context.LicenseContext;
import com.talvazo.appserv.lic.LicenseType;
import com.talvazo.appserv.lic.LicenseInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class LocalLicenseClient implements LicenseApi {
	private final LicenseManager licenseManager = LicenseManager.getInstance();

	public static LicenseHolder getLicenseHolder() {
		return LicenseHolder.INSTANCE;
	}

	public static LicenseCipher getLicenseCipher() {
		return LicenseCipher.INSTANCE;
	}

	public LocalLicenseClient(String url, String namespace, String group, String productType) {
		LicenseManager.setServerUrl(url);
		licenseManager.initialize();
		LicenseContext licenseContext = LicenseContext.getInstance();
		licenseContext.setNamespace(namespace);
		licenseContext.setGroup(group);
		licenseContext.setProductType(productType);
	}

	@Override
	public boolean checkFeature(String feature) {
		List<RestrictionGroup> restrictionGroups;
		Iterator<RestrictionGroup> iterator = ((List<RestrictionGroup>) (restrictionGroups = this.licenseManager.getLicense().getRestrictionGroups())).iterator();

		RestrictionGroup restrictionGroup;
		while (iterator.hasNext()) {
			restrictionGroup = iterator.next();
			if ((restrictionGroup).getName().equals(feature)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Turns a LicenseClientException from the manager into LicenseExpiryException, so callers see
	 * one exception type for expiry problems.
	 */
	private boolean checkNotExpired() throws LicenseExpiryException {
		try {
			if (!this.licenseManager.isNotExpired()) {
				throw new LicenseExpiryException("License has already expired.");
			} else {
				return true;
			}
		} catch (LicenseClientException e) {
			throw new LicenseExpiryException(e.getMessage());
		}
	}

	@Override
	public boolean check(final String namespace, final String group, final String... versions) throws LicenseExpiryException {
		LicenseContext licenseContext = LicenseContext.getInstance();
		String[] versionArray = versions;
		int length = versions.length;

		// Each version is tagged with the full version. For example, "7" becomes "7-" followed by
		// VersionUtil.getFullVersion(). Versions are added before the expiry check, so they are
		// recorded even when that check throws.
		for (int i = 0; i < length; ++i) {
			String version = versionArray[i];
			licenseContext.addProductVersion(version + "-" + VersionUtil.getFullVersion());
		}

		this.checkNotExpired();
		return this.checkFeature(group);
	}

	public long getExpiryDays() {
		String licenseType = this.licenseManager.getLicense().getLicenseType();
		long expireTime = this.licenseManager.getLicense().getExpireTime();
		// Returns -1 for NORMAL and PRIVATE licenses, when expireTime is -1, and for CUSTOMIZE
		// with expireTime 0.
		if (!Objects.equals(licenseType, LicenseType.NORMAL.toString()) && !Objects.equals(licenseType, LicenseType.PRIVATE.toString()) && expireTime != -1L) {
			if (Objects.equals(licenseType, LicenseType.CUSTOMIZE.toString()) && expireTime == 0L) {
				return -1L;
			} else {
				long esp = expireTime - System.currentTimeMillis();
				// Rounds the remaining milliseconds up to whole days. For 1.5 days (129600000 ms),
				// adding 86399999 gives 215999999, and dividing down through seconds, hours and
				// days gives 2. Java division truncates toward zero, so a license expired by less
				// than two days still yields 0.
				return (esp + 86400000L - 1L) / 1000L / 3600L / 24L;
			}
		} else {
			return -1L;
		}
	}

	@Override
	public long queryExpiry(String groupName) {
		// groupName does not change the result; the figure comes from the single license the
		// manager holds.
		return this.getExpiryDays();
	}

	@Override
	public long getShowMsgExpiryDays() {
		return 0L;
	}

	@Override
	public boolean isInternalLic() {
		return false;
	}

	@Override
	public String getLicenseRoot() {
		return LicenseUtil.licenseRoot;
	}

	@Override
	public LicenseInfo getLicense(String licFile) throws UnsupportRegisterTypeException {
		LicenseInfo licenseInfo = new LicenseInfo();
		License license = licenseManager.getLicense();
		licenseInfo.setNamespace(license.getNamespace());
		licenseInfo.setDesc(license.getDesc());
		licenseInfo.setFeatures(license.getFeatures());

		licenseInfo.setGroup(license.getGroup());
		licenseInfo.setProductName(license.getProductName());
		LicenseInfo.setLicenseType(licenseInfo, license.getLicenseType());
		long expireDate;
		// Only positive expire times are formatted, in the default time zone. Values of 0 or -1
		// leave the expire date unset.
		if ((expireDate = license.getExpireTime()) > 0L) {
			SimpleDateFormat simpleDateFormat;
			licenseInfo.setExpireDate((simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(expireDate)));
		}
		licenseInfo.setProductVersion(license.getProductVersion());
		licenseInfo.setSerialNumber(license.getSerialNumber());
		// Fingerprints are stored as their toString text.
		licenseInfo.setFingerprints(license.getFingerprints().toString());
		licenseInfo.setCount(license.getCount());
		return licenseInfo;
	}

	@Override
	public void installLic(String licoFile) {

	}
}
