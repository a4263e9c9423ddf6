package com.talvazo.appserv.lic.support;

import com.talvazo.appserv.lic.exception.LicenseInvalidException;
import com.talvazo.appserv.lic.exception.LicenseRegisterCodeException;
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

/**
 * <p>
 * License管理器, 管理授权的加载，检测，导入和显示。
 * </p>
 */
public abstract class LicenseManager {

    private String basePath;
    private LicenseBuilder builder;

    /**
     * <p>
     * LicenseManager的构造函数
     * </p>
     * 
     * @param basePath
     *            授权的基础路径
     */
    protected LicenseManager(String basePath) {
        this.basePath = basePath;
    }

    /**
     * <p>
     * 获取授权文件的基础路径
     * </p>
     * 
     * @return 授权文件基础路径
     */
    public final String getBasePath() {
        return basePath;
    }

    /**
     * <p>
     * 获取授权文件所在目录
     * </p>
     * 
     * @return 授权文件所在目录
     */
    public final String getLicenseFilePath() {
        // Example: basePath "/opt/as" gives "/opt/as" + separator + "license".
        return basePath + File.separator + "license";
    }

    /**
     * <p>
     * 验证授权文件是否有效
     * </p>
     * 
     * @return 如果授权文件有效则返回true，否则返回false
     * @throws IOException
     *             文件读写异常
     * @throws NoSuchAlgorithmException
     *             密钥算法不存在
     * @throws UnsupportVersionException
     *             不支持的版本号
     * @throws UnsupportTitleException
     *             不支持的标题
     * @throws UnsupportRegisterTypeException
     *             不支持的激活码类型
     * @throws UnsupportFeatureException
     *             不支持的功能
     * @throws UnsupportExpireCalcException
     *             不支持的到期类型计算方式
     * @throws LicenseInvalidException
     *             无效的授权
     */
    public abstract boolean isValid() throws LicenseInvalidException, UnsupportExpireCalcException,
            UnsupportFeatureException, UnsupportRegisterTypeException, UnsupportTitleException,
            UnsupportVersionException, IOException, NoSuchAlgorithmException;

    /**
     * <p>
     * 检测授权所在目录是否存在
     * </p>
     * 
     * @return 目录存在则返回true，否则返回false
     */
    public final boolean directoryExists() {
        File file = new File(basePath);
        // isDirectory already implies existence, so the exists call adds nothing.
        return file.isDirectory() && file.exists();

    }

    /**
     * <p>
     * 设置license生成器
     * </p>
     * 
     * @param builder
     *            license生成器
     */
    public final void setBuilder(LicenseBuilder builder) {
        this.builder = builder;
    }

    /**
     * <p>
     * 显示授权信息
     * </p>
     */
    public abstract void displayStatus();

    /**
     * <p>
     * 导入授权文件
     * </p>
     * 
     * @throws IOException
     *             文件读写异常
     * @throws NoSuchAlgorithmException
     *             密钥算法不存在
     * @throws UnsupportVersionException
     *             不支持的版本号
     * @throws UnsupportTitleException
     *             不支持的标题
     * @throws UnsupportRegisterTypeException
     *             不支持的激活码类型
     * @throws UnsupportFeatureException
     *             不支持的功能
     * @throws UnsupportExpireCalcException
     *             不支持的到期类型计算方式
     * @throws LicenseInvalidException
     *             无效的授权
     * @throws LicenseRegisterCodeException
     *             激活码错误
     */
    public abstract void importLicense() throws LicenseInvalidException, LicenseRegisterCodeException,
            UnsupportExpireCalcException, UnsupportFeatureException, UnsupportRegisterTypeException,
            UnsupportTitleException, UnsupportVersionException, IOException, NoSuchAlgorithmException;

    /**
     * <p>
     * 获取license生成器名称
     * </p>
     * 
     * @return license生成器名称
     */
    public final String getBuilderName() {
        // Throws NullPointerException until setBuilder has been called; the factory sets it on
        // every manager it returns.
        return this.builder.getNameProvider().getName();
    }

    /**
     * <p>
     * 从授权文件中读取授权信息
     * </p>
     * 
     * @return 授权信息
     * @throws UnsupportVersionException
     *             不支持的版本号
     * @throws UnsupportTitleException
     *             不支持的标题
     * @throws UnsupportFeatureException
     *             不支持的功能
     * @throws LicenseInvalidException
     *             无效的授权
     * @throws UnsupportedEncodingException
     *             错误的编码
     * @throws NoSuchAlgorithmException
     *             密钥算法不存在
     */
    public abstract LicenseInfo readLicense() throws LicenseInvalidException, UnsupportFeatureException,
            UnsupportTitleException, UnsupportVersionException, UnsupportedEncodingException, NoSuchAlgorithmException;

    /**
     * <p>
     * 加载授权信息
     * </p>
     * 
     * @return 授权信息
     * @throws IOException
     *             文件读写异常
     * @throws NoSuchAlgorithmException
     *             密钥算法不存在
     * @throws UnsupportVersionException
     *             不支持的版本号
     * @throws UnsupportTitleException
     *             不支持的标题
     * @throws UnsupportRegisterTypeException
     *             不支持的激活码类型
     * @throws UnsupportFeatureException
     *             不支持的功能
     * @throws UnsupportExpireCalcException
     *             不支持的到期类型计算方式
     * @throws LicenseInvalidException
     *             无效的授权
     */
    public abstract LicenseInfo loadLicense() throws LicenseInvalidException, UnsupportExpireCalcException,
            UnsupportFeatureException, UnsupportRegisterTypeException, UnsupportTitleException,
            UnsupportVersionException, IOException, NoSuchAlgorithmException;
}
