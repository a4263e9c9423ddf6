package com.talvazo.appserv.lic.support;

import java.io.File;

/**
 * <p>用于在不同的标识和文件格式上构建license管理器.</p>
 *
 */
public interface LicenseBuilder {

    /**
     * <p>获取name提供者</p>
     * @return NameProvider
     */
    NameProvider getNameProvider();

    /**
     * <p>验证指定的license文件.</p>
     * @param fileName 待验证的授权文件名
     * @return 如果license文件通过验证，则返回true，否则返回false.
     */
    boolean accepts(File fileName);

    /**
     * <p>用指定的文件名和id来创建授权管理器.</p>
     * @param fileName 指定的文件名
     * @param licenseId license的唯一id
     * @return 如果创建成功，则返回<code>LicenseManager</code>， 否则就返回<code>null</code>.
     */
    LicenseManager create(File fileName, String licenseId);

    /**
     * <p> 用指定的id来创建授权管理器.</p>
     * @param licenseId license的唯一id
     * @return 如果创建成功，则返回<code>LicenseManager</code>，否则就返回<code>null</code>.
     */
    LicenseManager create(String licenseId);
}
