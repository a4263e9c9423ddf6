/*
 * Chooses, once at class load, which LicenseService implementation backs every static call, and
 * forwards license checks, expiry queries, feature tests, loading and installation to it. The
 * static initializer first looks for conf/bes.lic.manager.properties under the install root. If
 * that file is absent, it reads a pipe-separated system property or environment variable. It
 * builds a ManagerLicenseService when a manager server value is found; otherwise, or on any
 * exception, it uses DefaultLicenseService. The choice is made only in the static block, so later
 * edits to the file, property or variable have no effect on a loaded class. Only readLic bypasses
 * the chosen service and reads through LicenseManagerFactory directly.
 */
package com.talvazo.appserv.lic;

import com.talvazo.appserv.lic.manager.ManagerLicenseService;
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
import com.talvazo.appserv.lic.support.appserver.LicenseInfo;
import com.talvazo.appserv.lic.support.LicenseManager;
import com.talvazo.appserv.lic.support.LicenseManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Properties;

/**
 * 注册授权认证入口。<br>
 * 启动时根据 conf/bes.lic.manager.properties、系统属性 com.talvazo.appserv.lic.manager
 * 或环境变量 BES_LIC_MANAGER 选择 LicenseManager 模式，否则使用默认授权模式。
 */
public class Auth {

    /**
     * Written only in the static block, together with service; it is true only when a
     * ManagerLicenseService was built, and it is exposed through isLicManager.
     */
    private static boolean managerMode = false;

    /**
     * Assigned on every path through the static block, including the catch, so the delegating
     * methods below can call it without a null test.
     */
    private static LicenseService service;

    static {
        // Declared outside the try so the finally block can close the reader whichever branch or
        // exception ends the block.
        InputStreamReader isr = null;
        try {
            String manager = null;
            String namespace = null;
            String group = null;
            String type = null;
            // The file takes priority: when it exists, the system property and environment
            // variable are not consulted at all.
            File licManagerFile = new File(AppServerPaths.installRoot + "/conf/bes.lic.manager.properties");
            if (licManagerFile.exists()) {
                isr = new InputStreamReader(
                        new FileInputStream(licManagerFile), StandardCharsets.UTF_8);
                Properties prop = new Properties();
                prop.load(isr);
                // A file without license.manager.server leaves manager null, which selects the
                // default service below even if the other keys are set.
                manager = prop.getProperty("license.manager.server");
                namespace = prop.getProperty("license.namespace");
                group = prop.getProperty("license.group");
                type = prop.getProperty("license.type");
            } else {
                // 格式: server|namespace|group[|type]
                String sProp = System.getProperty("com.talvazo.appserv.lic.manager");
                // The system property wins over BES_LIC_MANAGER, and an empty property counts as
                // unset.
                if (sProp == null || sProp.isEmpty()) {
                    sProp = System.getenv("BES_LIC_MANAGER");
                }
                // With neither source set, sProp is null and split throws; a value with fewer than
                // three parts throws on index access; both cases reach the catch and select the
                // default service. Example: "host:9000|ns|grp" gives manager "host:9000",
                // namespace "ns", group "grp" and type null; a fourth part fills type, and five or
                // more parts leave type null.
                String[] props = sProp.split("\\|");
                manager = props[0];
                namespace = props[1];
                group = props[2];
                if (props.length == 4) {
                    type = props[3];
                }
            }

            // Only the manager value decides the mode; namespace, group and type are passed
            // through unchanged and may be null.
            if (manager != null) {
                service = new ManagerLicenseService(manager, namespace, group, type);
                managerMode = true;
            } else {
                service = new DefaultLicenseService();
                managerMode = false;
            }
        } catch (Exception e) {
            //ignore exception;
            service = new DefaultLicenseService();
            // Any failure, including an exception from the ManagerLicenseService constructor,
            // falls back to default mode, so loading Auth itself never fails here.
            managerMode = false;
        } finally {
            // A close error is swallowed so it cannot undo the service already chosen above.
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException ex) {
                    //ignore
                }
            }
        }
    }


    /**
     * 检查产品的合法授权。
     *
     * @param licFile  检查的license文件
     * @param features " all " 或模块名称，使用","分割
     * @param type     允许的产品类型
     * @throws LicenseExpiryException               授权过期
     * @throws LicenseInvalidException              非法授权或授权不存在
     * @throws LicenseRegisterCodeException         非法注册码
     * @throws LicenseUnsupportFeatureException     授权不支持特性
     * @throws UnsupportExpireCalcException         授权中的到期类型不支持
     * @throws UnsupportFeatureException            授权中描述的特性类型不支持
     * @throws UnsupportRegisterTypeException       授权中的注册类型不支持
     * @throws UnsupportTitleException              授权中的Title不支持
     * @throws UnsupportVersionException            授权中的license version不支持
     * @throws IOException                          读写异常
     * @throws NoSuchAlgorithmException             找不到对应的算法
     * @throws ParseException                       解析字符串到时间的异常
     */
    public static boolean check(String licFile, String features,
                                String... type) throws LicenseExpiryException,
            LicenseInvalidException, LicenseRegisterCodeException,
            LicenseUnsupportFeatureException, UnsupportExpireCalcException,
            UnsupportFeatureException, UnsupportRegisterTypeException,
            UnsupportTitleException, UnsupportVersionException, IOException,
            NoSuchAlgorithmException, ParseException {
        // The varargs array is passed as is; with the default service, an empty type list passes
        // only when the license names no product type.
        return service.check(licFile, features, type);
    }


    /**
     * 获取到期剩下的天数（到期日期-当前日期）
     *
     * @param path 授权路径
     * @return 剩余天数。-1: 授权中指定永不过期；
     * @throws LicenseExpiryException               License 过期错误
     * @throws LicenseInvalidException              License无效
     * @throws UnsupportFeatureException            Unsupport Feature出错
     * @throws UnsupportTitleException              Unsupport Title 出错
     * @throws UnsupportVersionException            Unsupport Version 出错
     * @throws UnsupportedEncodingException         Unsupport 编码方式不支持 出错
     * @throws NoSuchAlgorithmException             NoSuchAlgorithm出错
     * @throws ParseException                       Parse 出错
     */
    public static long queryExpiry(String path) throws LicenseExpiryException,
            LicenseInvalidException, UnsupportFeatureException, UnsupportTitleException,
            UnsupportVersionException, UnsupportedEncodingException, NoSuchAlgorithmException,
            ParseException {
        // With the default service, -1 means the license does not expire, and any other result is
        // a positive count of whole days rounded up.
        return service.queryExpiry(path);
    }

    /**
     * 当前运行模式是否为LicenseManager模式
     *
     * @return true|false
     */
    public static boolean isLicManager() {
        // Reflects the choice made at class load and never changes afterwards, since only the
        // static block writes the field.
        return managerMode;
    }


    /**
     * Number of days before expiry from which expiry messages are shown.
     *
     * @return failure days.
     */
    public static long getShowMsgExpiryDays() {
        // The default service answers with the expiry_days setting, or 190 when it is unset or
        // unreadable.
        return service.getShowMsgExpiryDays();
    }


    /**
     * 是否是内部授权
     *
     * @return true ： 是内部授权
     */
    public static boolean isInternalLic() {
        // With the default service this stays false until check or checkFeature has loaded a
        // license on that service instance.
        return service.isInternalLic();
    }

    /**
     * 读取授权内容并返回其文本形式
     *
     * @param path 授权路径
     * @return String
     */
    public static String readLic(String path) throws LicenseInvalidException,
            UnsupportFeatureException, UnsupportTitleException,
            UnsupportVersionException, UnsupportedEncodingException,
            NoSuchAlgorithmException {
        // Goes straight to LicenseManagerFactory instead of through service, so even in manager
        // mode it reads the local license at path.
        LicenseManager lic = LicenseManagerFactory.create(path);
        LicenseInfo licInfo = lic.readLicense();
        return licInfo.toString();
    }

    /**
     * 返回授权存在的路径
     *
     * @return 授权存放的路径
     */
    public static String getLicenseRoot() {
        return service.getLicenseRoot();
    }

    /**
     * 检查授权中是否支持某个功能
     *
     * @param feature " all " 或模块名称，使用逗号分割
     * @return true 支持
     */
    public static boolean checkFeature(String feature)
            throws LicenseInvalidException, LicenseUnsupportFeatureException,
            UnsupportFeatureException, UnsupportTitleException, UnsupportVersionException,
            UnsupportedEncodingException, NoSuchAlgorithmException {
        return service.checkFeature(feature);
    }

    /**
     * 获取授权文件中的具体内容
     *
     * @return LicenseInfo
     */
    public static LicenseInfo loadLicense(String path)
            throws LicenseInvalidException, UnsupportFeatureException,
            UnsupportRegisterTypeException, UnsupportTitleException,
            UnsupportVersionException, UnsupportedEncodingException, NoSuchAlgorithmException {
        return service.loadLicense(path);
    }


    /**
     * 读取指定的license文件
     *
     * @param file license文件
     * @return 授权信息
     */
    public static LicenseInfo loadLicenseFile(String type, File file)
            throws LicenseInvalidException, UnsupportExpireCalcException,
            UnsupportFeatureException, UnsupportRegisterTypeException,
            UnsupportTitleException, UnsupportVersionException, IOException,
            NoSuchAlgorithmException {
        return service.loadLicenseFile(type, file);
    }


    /**
     * 将license文件导入到系统中
     * @param path   文件路径
     * @param option 未使用
     */
    public static void installLic(String path, String option) throws LicenseInvalidException, LicenseRegisterCodeException, UnsupportExpireCalcException, UnsupportFeatureException, UnsupportRegisterTypeException, UnsupportTitleException, UnsupportVersionException, IOException, NoSuchAlgorithmException {
        service.installLic(path);
    }
}
