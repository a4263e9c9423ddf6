package com.talvazo.appserv.lic;

import com.talvazo.appserv.lic.message.LicenseMessages;
import com.talvazo.appserv.lic.props.ConfigStore;
import com.talvazo.appserv.lic.exception.LicenseExpiryException;
import com.talvazo.appserv.lic.exception.LicenseInvalidException;
import com.talvazo.appserv.lic.exception.LicenseRegisterCodeException;
import com.talvazo.appserv.lic.exception.LicenseUnsupportFeatureException;
import com.talvazo.appserv.lic.exception.UnsupportExpireCalcException;
import com.talvazo.appserv.lic.exception.UnsupportFeatureException;
import com.talvazo.appserv.lic.exception.UnsupportRegisterTypeException;
import com.talvazo.appserv.lic.exception.UnsupportTitleException;
import com.talvazo.appserv.lic.exception.UnsupportVersionException;
import com.talvazo.appserv.lic.support.appserver.AppServerPaths;
import com.talvazo.appserv.lic.support.appserver.Delimiters;
import com.talvazo.appserv.lic.support.appserver.LicenseInfo;
import com.talvazo.appserv.lic.support.appserver.LicenseKind;
import com.talvazo.appserv.lic.support.LicenseManager;
import com.talvazo.appserv.lic.support.LicenseManagerFactory;
import com.talvazo.appserv.lic.util.LicenseParser;
import com.talvazo.appserv.lic.util.ByteStringUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default license mode
 */
public final class DefaultLicenseService implements LicenseService {

    /**
     * Static, so it serializes expiry computations across every instance of this class, not only
     * within one.
     */
    private static final Object lock = new Object();

    /**
     * Holds the license last read by check, or the one checkFeature loads lazily from the install
     * root; isInternalLic reports false while it is null.
     */
    private LicenseInfo license;

    /**
     * 检查产品的合法授权。
     *
     * @param features
     *            " all " 或模块名称，使用","分割
     * @param productTypes
     *            允许的产品类型，与授权中的产品类型比较（忽略大小写）
     * @throws LicenseExpiryException
     *             授权过期
     * @throws LicenseInvalidException
     *             非法授权或授权不存在
     * @throws LicenseRegisterCodeException
     *             非法注册码
     * @throws LicenseUnsupportFeatureException
     *             授权不支持特性
     * @throws UnsupportExpireCalcException
     *             授权中的到期类型不支持
     * @throws UnsupportFeatureException
     *             授权中描述的特性类型不支持
     * @throws UnsupportRegisterTypeException
     *             授权中的注册类型不支持
     * @throws UnsupportTitleException
     *             授权中的Title不支持
     * @throws UnsupportVersionException
     *             授权中的license version不支持
     * @throws IOException
     *             读写异常
     * @throws NoSuchAlgorithmException
     *             找不到对应的算法
     * @throws ParseException
     *             解析字符串到时间的异常
     */
    @Override
    public boolean check(String licFile, String features, String... productTypes)
            throws LicenseExpiryException, LicenseInvalidException,
            LicenseRegisterCodeException, LicenseUnsupportFeatureException,
            UnsupportExpireCalcException, UnsupportFeatureException,
            UnsupportRegisterTypeException, UnsupportTitleException,
            UnsupportVersionException, IOException, NoSuchAlgorithmException,
            ParseException {

        // 确保已记录安装时间
        RegistrationTool.ensureInstallTime();

        // 验证特性参数是否正确
        if (!LicenseParser.isValidFeatureList(features)) {
            // The feature string is rejected before any file access, so a malformed value fails
            // without importing or reading a license.
            throw new UnsupportFeatureException(
                    "Unsupported feature parameter, must be "
                            + Delimiters.format(" or "));
        }


        //check license file valid
        LicenseManager lm = LicenseManagerFactory.create(licFile);
        // A license the manager reports as invalid goes through an import attempt first, so
        // readLicense below runs only after that step; import failures propagate as the declared
        // exceptions.
        if (!lm.isValid()) {
            lm.importLicense();
        }

        //get license info
        license = lm.readLicense();

        //check expiry
        checkExpiry();

        //check features
        checkFeature(features);

        //check product type
        String tmp = license.getProductType();
        // A blank product type in the license accepts any caller, even one passing no
        // productTypes. Otherwise one case-insensitive match is enough: license "Standard" with
        // types {"standard", "enterprise"} returns true, while an empty productTypes array skips
        // the loop and throws.
        if (!ByteStringUtils.isBlank(tmp)) {
            for (String type : productTypes) {
                if (tmp.equalsIgnoreCase(type)) {
                    return true;
                }
            }
            throw new LicenseInvalidException(
                    LicenseMessages.get().getMessage("lic.producttype.invalid"));
        }
        return true;
    }

    /**
     * 获取到期剩下的天数（到期日期-当前日期）
     *
     * @param path
     *            授权路径
     * @return 剩余天数。-1: 授权中指定永不过期；
     * @throws LicenseExpiryException
     *             License 过期错误
     * @throws LicenseInvalidException
     *             License无效
     * @throws UnsupportFeatureException
     *             Unsupport Feature出错
     * @throws UnsupportTitleException
     *             Unsupport Title 出错
     * @throws UnsupportVersionException
     *             Unsupport Version 出错
     * @throws UnsupportedEncodingException
     *             Unsupport 编码方式不支持 出错
     * @throws NoSuchAlgorithmException
     *             NoSuchAlgorithm出错
     * @throws ParseException
     *             Parse 出错
     */
    @Override
    public long queryExpiry(String path) throws LicenseExpiryException,
            LicenseInvalidException,
            UnsupportFeatureException, UnsupportTitleException,
            UnsupportVersionException, UnsupportedEncodingException,
            NoSuchAlgorithmException, ParseException {
        // Reads the license at path afresh on each call and leaves the cached license field
        // untouched.
        LicenseManager lm = LicenseManagerFactory.create(path);
        LicenseInfo tempLic = lm.readLicense();
        String ed = tempLic.getExpiryDate();
        // NORMAL and PRIVATE licenses are reported as permanent whatever date they store.
        if ((tempLic.getLicenseType() == LicenseKind.NORMAL || tempLic.getLicenseType() == LicenseKind.PRIVATE)) {
            return -1;
        } else if (tempLic.getLicenseType() == LicenseKind.CUSTOMIZE && (ed == null || ed.equals(""))) {
            // A CUSTOMIZE license whose expiry date is null or empty is treated as permanent as
            // well.
            return -1;
        } else {

            long dif = 0l;
            synchronized (lock) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dif = sdf.parse(ed).getTime() - new Date().getTime();
                // The exact expiry instant or anything later throws instead of returning zero or a
                // negative count, so -1 is the only non-positive result.
                if (dif <= 0) {
                    throw new LicenseExpiryException("License has already expired.");
                }
                // 不足一天按一天计算
                dif += 86400000l - 1;
                // Adding one day minus 1 ms before the integer division rounds up. For example, 1
                // ms left gives (1 + 86399999) / 86400000 = 1 day. Exactly one day left gives
                // 172799999 / 86400000 = 1. A day and a half (129600000 ms) gives 215999999 /
                // 86400000 = 2.
                dif = dif / 1000 / 3600 / 24;
            }
            return dif;
        }

    }


    /**
     * 检查授权中是否支持某个功能
     *
     * @param features
     *            " all " 或模块名称，使用逗号分割
     * @return true 支持
     */
    @Override
    public boolean checkFeature(String features)
            throws LicenseInvalidException, LicenseUnsupportFeatureException,
            UnsupportFeatureException, UnsupportTitleException,
            UnsupportVersionException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // The all-features form returns before any license is read, so it succeeds even while the
        // license field is still null.
        if (LicenseParser.isAllFeature(features)) {
            return true;
        }

        //get register feature.
        if (license == null) {
            // Loaded lazily from the install root when check has not run on this instance; later
            // calls reuse it until check replaces it.
            LicenseManager lm = LicenseManagerFactory.create(AppServerPaths.installRoot);
            license = lm.readLicense();
        }
        // Each comma-separated token must occur, ignoring case, inside the registered feature
        // string, and the first one missing throws with the whole list in the message. For
        // example, registered "WEB,EJB,JMS" with features "web,ejb" passes, while "web,jca" throws
        // on "jca".
        String[] featureArray = features.split(",");
        for (String f : featureArray) {
            if (!license.getRegisterFeature().toUpperCase().contains(f.toUpperCase())) {
                throw new LicenseUnsupportFeatureException(
                        "License does not authorize the usage of " + features
                                + " module.");
            }
        }
        return true;
    }


    /**
     * 检查授权是否已过期
     */
    private boolean checkExpiry() throws LicenseExpiryException,
            ParseException {
        // 到期时间
        String ed = license.getExpiryDate();
        // Uses the same permanence rules as queryExpiry, so both methods agree on which licenses
        // can expire.
        if ((license.getLicenseType() == LicenseKind.NORMAL || license.getLicenseType() == LicenseKind.PRIVATE)) {
            return true;
        } else if (license.getLicenseType() == LicenseKind.CUSTOMIZE && (ed == null || "".equals(ed))) {
            return true;
        }
        // Shares the class-wide lock with queryExpiry, so the two date computations never run at
        // the same time.
        synchronized (lock) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long dif = sdf.parse(ed).getTime() - new Date().getTime();
            // Only a strictly positive remaining time passes; reaching the exact expiry instant
            // already fails.
            if (dif <= 0) {
                throw new LicenseExpiryException("License has already expired.");
            }
            return true;
        }

    }


    @Override
    public long getShowMsgExpiryDays() {
        // 190 days is the result for an unset, blank or unparsable expiry_days value.
        long expiryDays = 190;
        try {
            String failureDays = ConfigStore.getProperty("expiry_days");
            if (ByteStringUtils.isBlank(failureDays)) {
                expiryDays = 190;
            } else {
                // A non-numeric value throws NumberFormatException, which the catch below logs at
                // SEVERE under Auth's logger name before falling back to 190.
                expiryDays = Long.parseLong(failureDays);
            }
        } catch (Exception e) {
            Logger.getLogger(Auth.class.getName()).log(Level.SEVERE,
                    e.getMessage());
            expiryDays = 190;
        }
        return expiryDays;
    }


    @Override
    public boolean isInternalLic() {
        // Depends on the cached license, so the result is false until check or checkFeature has
        // loaded one on this instance.
        if (license != null) {
            if (license.getLicenseType() == LicenseKind.PRIVATE) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }


    @Override
    public String getLicenseRoot() {
        // Always the install root, independent of any path passed to the other methods.
        return AppServerPaths.installRoot;
    }


    /**
     * 获取授权文件中的具体内容
     *
     * @return LicenseInfo
     */
    @Override
    public LicenseInfo loadLicense(String path)
            throws LicenseInvalidException, UnsupportFeatureException,
            UnsupportTitleException, UnsupportVersionException,
            UnsupportedEncodingException, NoSuchAlgorithmException {
        // Reads afresh each time and does not store the result, so checkFeature and isInternalLic
        // keep using the cached license.
        LicenseManager lm = LicenseManagerFactory.create(path);
        return lm.readLicense();
    }


    /**
     * 读取指定的license文件
     *
     * @param file license文件
     * @return 授权信息
     */
    @Override
    public LicenseInfo loadLicenseFile(String type, File file)
            throws LicenseInvalidException, UnsupportExpireCalcException,
            UnsupportFeatureException, UnsupportRegisterTypeException,
            UnsupportTitleException, UnsupportVersionException, IOException,
            NoSuchAlgorithmException {
        // Built from a type and an explicit file, and finished with loadLicense rather than
        // readLicense.
        LicenseManager lm = LicenseManagerFactory.create(type, file);
        return lm.loadLicense();
    }


    /**
     * 将license文件导入到系统中
     *
     * @param path 文件路径
     */
    @Override
    public void installLic(String path) throws LicenseInvalidException, LicenseRegisterCodeException, UnsupportExpireCalcException, UnsupportFeatureException, UnsupportRegisterTypeException, UnsupportTitleException, UnsupportVersionException, IOException, NoSuchAlgorithmException {
        // 确保已记录安装时间
        RegistrationTool.ensureInstallTime();

        //check and copy license file
        LicenseManager lm = LicenseManagerFactory.create(path);
        // Performs the same import step as check, without the expiry, feature or product-type
        // tests; a license the manager already reports as valid is not imported again.
        if (!lm.isValid()) {
            lm.importLicense();
        }

    }

}
