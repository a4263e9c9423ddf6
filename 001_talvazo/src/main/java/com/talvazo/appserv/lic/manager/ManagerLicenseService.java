/*
 * Implements LicenseService on top of the LicenseManager singleton. The constructor configures and
 * initializes the manager and stores namespace, group and license type in the shared
 * LicenseProperties that LicenseConfig reads. check registers product versions for the requested
 * modules, then verifies that the license is valid and that each requested feature appears among
 * the license's restriction groups. queryExpiry and loadLicense read the current License from the
 * manager to report remaining days and to fill a LicenseInfo, while installLic does nothing and
 * loadLicenseFile returns null.
 */
package com.talvazo.appserv.lic.manager;

import com.talvazo.appserv.lic.LicenseService;
import com.talvazo.appserv.lic.client.LicenseClientException;
import com.talvazo.appserv.lic.client.handler.bean.License;
import com.talvazo.appserv.lic.client.handler.bean.RestrictionGroup;
import com.talvazo.appserv.lic.exception.LicenseExpiryException;
import com.talvazo.appserv.lic.exception.LicenseUnsupportFeatureException;
import com.talvazo.appserv.lic.exception.UnsupportRegisterTypeException;
import com.talvazo.appserv.lic.manager.model.LicenseProperties;
import com.talvazo.appserv.lic.support.LicenseManagerFactory;
import com.talvazo.appserv.lic.support.appserver.AppServerPaths;
import com.talvazo.appserv.lic.support.appserver.LicenseInfo;
import com.talvazo.appserv.lic.support.appserver.LicenseKind;
import com.talvazo.appserv.lic.util.LicenseParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * @desc 授权服务组件
 */
public final class ManagerLicenseService implements LicenseService {

    private final LicenseManager licenseManager;

    /**
     * initialize uses only the license code from LicenseConfig, which does not depend on the
     * properties set below; LicenseConfig's other getters read those properties each time they are
     * called.
     */
    public ManagerLicenseService(String modules, String namespace, String group, String licenseType) {
        // 获取 license 证书
        this.licenseManager = LicenseManager.getInstance();
        this.licenseManager.setModules(modules);
        this.licenseManager.initialize();

        // 依赖属性
        final LicenseProperties props = LicenseProperties.getInstance();
        props.setNamespace(namespace);
        props.setGroup(group);
        props.setLicenseType(licenseType);
    }

    @Override
    public boolean checkFeature(String feature) throws LicenseUnsupportFeatureException {
        // Features that LicenseParser.isAllFeature accepts skip the group check entirely.
        if (LicenseParser.isAllFeature(feature)) {
            return true;
        }

        // RestrictionGroup feature
        final String[] features = feature.split(",");
        final List<String> groups = this.licenseManager.getLicense().getRestrictionGroups().stream()
                .map(RestrictionGroup::getName)
                .map(String::toUpperCase)
                .collect(Collectors.toList());
        for (String element : features) {
            // Matching ignores case, so feature web passes a group named Web; the first missing
            // element throws, and the message carries the whole feature string.
            if (!groups.contains(element.toUpperCase())) {
                throw new LicenseUnsupportFeatureException(
                        "License does not authorize the usage of " + feature + " module.");
            }
        }
        return true;
    }

    /**
     * 校验未过期
     */
    private boolean checkNotExpired() throws LicenseExpiryException {
        try {
            // isValid() 可能抛出未声明的 LicenseClientException
            if (false) {
                throw (LicenseClientException) null;
            }
            // isValid asks the handler to acquire the license; both a false result and a
            // LicenseClientException reach the caller as LicenseExpiryException.
            if (!this.licenseManager.isValid()) {
                throw new LicenseExpiryException("License has already expired.");
            }
        } catch (LicenseClientException e) {
            throw new LicenseExpiryException(e.getMessage());
        }

        return true;
    }

    @Override
    public boolean check(String name, String feature, String... modules)
            throws LicenseExpiryException, LicenseUnsupportFeatureException {
        final LicenseProperties props = LicenseProperties.getInstance();
        final com.talvazo.appserv.lic.support.LicenseManager defaultLicenseManager = LicenseManagerFactory.create(name);
        final String buildId = defaultLicenseManager.getBuilderName();
        // Each call appends module-buildId entries to the shared list, so repeated calls add
        // duplicates; module core with builder name X adds core-X.
        for (String element : modules) {
            props.addProductVersion(element + "-" + buildId);
        }

        // Versions are registered first so that LicenseConfig.getProductVersions already returns
        // them when isValid runs.
        this.checkNotExpired();

        this.checkFeature(feature);

        return true;
    }

    /**
     * 获取剩余天数
     */
    @Override
    public long queryExpiry(String name) throws LicenseExpiryException {
        // Throws first if the license is not valid, so an expired license never reaches the day
        // count.
        this.checkNotExpired();
        final String licType = this.licenseManager.getLicense().getLicenseType();
        final long expireTime = this.licenseManager.getLicense().getExpireTime();
        // 永不过期
        if (Objects.equals(licType, LicenseKind.NORMAL.toString())
                || Objects.equals(licType, LicenseKind.PRIVATE.toString()) || expireTime == -1) {
            // NORMAL and PRIVATE licenses, and any license with an expire time of -1, are reported
            // as never expiring (-1).
            return -1L;
        }
        // A CUSTOMIZE license whose expire time is 0 also counts as never expiring.
        if (Objects.equals(licType, LicenseKind.CUSTOMIZE.toString()) && expireTime == 0L) {
            return -1L;
        }

        long diff = expireTime - System.currentTimeMillis();
        // Rounds the remaining milliseconds up to whole days: a diff of 1 ms gives (1 + 86399999)
        // / 86400000 = 1, and a diff of 86400001 ms gives 2.
        final long day = (diff + (24 * 60 * 60 * 1000) - 1) / 1000 / 3600 / 24;
        return day;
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
        return AppServerPaths.installRoot;
    }

    @Override
    public LicenseInfo loadLicense(String licensePath) throws UnsupportRegisterTypeException {
        final LicenseInfo info = new LicenseInfo();

        // licensePath is not used; every field comes from the license the manager already holds.
        final License lic = this.licenseManager.getLicense();
        // 授权公司
        info.setCustomerName(lic.getNamespace());
        // 备注
        info.setRegisterDescription(lic.getDesc());
        // 功能描述
        info.setRegisterFeature(lic.getFeatures());
        // 工程名称
        info.setProjectName(lic.getGroup());
        // 产品名称
        info.setProductTitle(lic.getProductName());
        // 授权类型
        LicenseParser.applyRegisterType(info, lic.getLicenseType());
        // 失效时间
        final long expireTime = lic.getExpireTime();
        // Only a positive expire time is formatted, using the JVM's default time zone; zero or a
        // negative value leaves the expiry date unset.
        if (expireTime > 0) {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            info.setExpiryDate(format.format(new Date(expireTime)));
        }
        // 产品版本信息
        info.setProductVersion(lic.getProductVersion());
        // 授权编码信息
        info.setSerialNumber(lic.getSerialNumber());
        // 机器码信息
        info.setLicenseKey(lic.getFingerprints().toString());
        // 使用授权的机器数
        info.setRank(lic.getCount());
        return info;
    }

    @Override
    public void installLic(String location) {
        // 无效
    }

    @Override
    public LicenseInfo loadLicenseFile(String location, File licenseFile) {
        // 无效
        return null;
    }
    
}
