package com.talvazo.appserv.lic;

import com.talvazo.appserv.lic.exception.LicenseExpiryException;
import com.talvazo.appserv.lic.exception.LicenseInvalidException;
import com.talvazo.appserv.lic.exception.LicenseRegisterCodeException;
import com.talvazo.appserv.lic.exception.LicenseUnsupportFeatureException;
import com.talvazo.appserv.lic.exception.UnsupportExpireCalcException;
import com.talvazo.appserv.lic.exception.UnsupportFeatureException;
import com.talvazo.appserv.lic.exception.UnsupportRegisterTypeException;
import com.talvazo.appserv.lic.exception.UnsupportTitleException;
import com.talvazo.appserv.lic.exception.UnsupportVersionException;
import com.talvazo.appserv.lic.support.appserver.LicenseInfo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

/**
 * 授权服务的接口。
 */
public interface LicenseService {
    /**
     * 检查产品的合法授权。
     *
     * @param licFile      检查的license文件
     * @param features     " all " 或模块名称，使用","分割
     * @param productTypes 允许的产品类型
     * @throws LicenseExpiryException           授权过期
     * @throws LicenseInvalidException          非法授权或授权不存在
     * @throws LicenseRegisterCodeException     非法注册码
     * @throws LicenseUnsupportFeatureException 授权不支持特性
     * @throws UnsupportExpireCalcException     授权中的到期类型不支持
     * @throws UnsupportFeatureException        授权中描述的特性类型不支持
     * @throws UnsupportRegisterTypeException   授权中的注册类型不支持
     * @throws UnsupportTitleException          授权中的Title不支持
     * @throws UnsupportVersionException        授权中的license version不支持
     * @throws IOException                      读写异常
     * @throws NoSuchAlgorithmException         找不到对应的算法
     * @throws ParseException                   解析字符串到时间的异常
     */
    boolean check(String licFile, String features, String... productTypes) throws LicenseExpiryException,
            LicenseInvalidException, LicenseRegisterCodeException,
            LicenseUnsupportFeatureException, UnsupportExpireCalcException,
            UnsupportFeatureException, UnsupportRegisterTypeException,
            UnsupportTitleException, UnsupportVersionException, IOException,
            NoSuchAlgorithmException, ParseException;

    /**
     * 获取到期剩下的天数（到期日期-当前日期）
     *
     * @param path 授权路径
     * @return 剩余天数。-1: 授权中指定永不过期；
     *
     * @throws LicenseExpiryException               License 过期错误
     * @throws LicenseInvalidException              License无效
     * @throws UnsupportFeatureException            Unsupport Feature出错
     * @throws UnsupportTitleException              Unsupport Title 出错
     * @throws UnsupportVersionException            Unsupport Version 出错
     * @throws UnsupportedEncodingException         Unsupport 编码方式不支持 出错
     * @throws NoSuchAlgorithmException             NoSuchAlgorithm出错
     * @throws ParseException                       Parse 出错
     */
    long queryExpiry(String path)
            throws LicenseExpiryException, LicenseInvalidException, UnsupportFeatureException,
            UnsupportTitleException, UnsupportVersionException, UnsupportedEncodingException,
            NoSuchAlgorithmException, ParseException;

    /**
     * Number of days before expiry from which expiry messages are shown.
     *
     * @return failure days.
     */
    long getShowMsgExpiryDays();


    /**
     * 是否是内部授权
     *
     * @return true ： 是内部授权
     */
    boolean isInternalLic();


    /**
     * 返回授权存在的路径
     *
     * @return 授权存放的路径
     */
    String getLicenseRoot();

    /**
     * 获取授权文件中的具体内容
     *
     * @return LicenseInfo
     */
    LicenseInfo loadLicense(String path)
            throws LicenseInvalidException, UnsupportFeatureException,
            UnsupportRegisterTypeException, UnsupportTitleException,
            UnsupportVersionException, UnsupportedEncodingException, NoSuchAlgorithmException;


    /**
     * 读取指定的license文件
     *
     * @param file license文件
     * @return 授权信息
     */
    LicenseInfo loadLicenseFile(String type, File file)
            throws LicenseInvalidException, UnsupportExpireCalcException,
            UnsupportFeatureException, UnsupportRegisterTypeException,
            UnsupportTitleException, UnsupportVersionException, IOException,
            NoSuchAlgorithmException;


    /**
     * 将license文件导入到系统中
     *
     * @param path 文件路径
     */
    void installLic(String path) throws LicenseInvalidException, LicenseRegisterCodeException, UnsupportExpireCalcException, UnsupportFeatureException, UnsupportRegisterTypeException, UnsupportTitleException, UnsupportVersionException, IOException, NoSuchAlgorithmException;



    /**
     * 检查授权中是否支持某个功能
     *
     * @param feature " all " 或模块名称，使用逗号分割
     * @return true 支持
     */
    boolean checkFeature(String feature)throws LicenseInvalidException, LicenseUnsupportFeatureException,
            UnsupportFeatureException, UnsupportTitleException, UnsupportVersionException,
            UnsupportedEncodingException, NoSuchAlgorithmException;

}
