/*
 * Template base for license builders: both create overloads are final and route to the subclass's
 * createManager, the file-based one only after accepts approves the file.
 */
package com.talvazo.appserv.lic.support;

import java.io.File;

/**
 * <p>抽象LicenseBuilder文件加载器，他就是一个工厂</p>
 * @see com.talvazo.appserv.lic.support.LicenseBuilder
 *
 */
public abstract class AbstractLicenseBuilder implements LicenseBuilder {

    /**
     * {@inheritDoc}
     */
    @Override
    public final LicenseManager create(File fileName, String licenseId) {
        // A rejected file gives null instead of an exception.
        if (accepts(fileName)) {
            return createManager(fileName, licenseId);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final LicenseManager create(String licenseId) {
        // No file is checked here; createManager receives null for the file.
        return createManager(null, licenseId);
    }

    /**
     * <p>创建一个LicenseManager.</p>
     * @param fileName 待加载的授权文件名
     * @param licenseId 授权id
     * @return LicenseManager
     */
    protected abstract LicenseManager createManager(File fileName, String licenseId);

}
