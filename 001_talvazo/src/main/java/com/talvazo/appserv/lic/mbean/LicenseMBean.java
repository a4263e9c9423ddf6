package com.talvazo.appserv.lic.mbean;

import com.talvazo.appserv.lic.support.appserver.LicData;

public interface LicenseMBean {

	/**
	 * 判断某个功能是否已授权
	 * @param feature 功能名称
	 * @return boolean
	 */
	public boolean isFeatureAuthorized(String feature);
	
	/**
	 * 读取授权信息
	 * @return LicData
	 */
	public LicData readLicData();
}
