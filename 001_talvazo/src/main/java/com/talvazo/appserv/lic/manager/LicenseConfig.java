/*
 * Singleton RequestSource that describes this installation to the license handler. The license
 * code is the first register code joined to the install root. Every product field is read through
 * to the shared LicenseProperties at call time, so values set there later are still seen.
 */
package com.talvazo.appserv.lic.manager;

import com.talvazo.appserv.lic.client.request.RequestSource;
import com.talvazo.appserv.lic.exception.LicenseRegisterCodeException;
import com.talvazo.appserv.lic.manager.model.LicenseProperties;
import com.talvazo.appserv.lic.support.appserver.AppServerPaths;
import com.talvazo.appserv.lic.util.DefaultRegisterCode;
import com.talvazo.appserv.lic.util.LicenseUtils;

import java.util.List;

/**
 * @desc 授权客户端配置产品标识
 */
public final class LicenseConfig implements RequestSource {

    private static final LicenseConfig INSTANCE = new LicenseConfig();

    private final LicenseProperties properties = LicenseProperties.getInstance();

    // ctor
    private LicenseConfig() {
    }

    public static LicenseConfig getInstance() {
        return INSTANCE;
    }

    @Override
    public final String getLicenseCode() {
        try {
            // For register code CODE and install root /opt/server this gives CODE-/opt/server; an
            // empty code list throws from get(0), which the catch below does not cover.
            return LicenseUtils.getRegisterCodes().get(0) + "-" + AppServerPaths.installRoot;
        } catch (LicenseRegisterCodeException e) {
            // Falls back to DefaultRegisterCode only when the register codes cannot be read,
            // keeping the same code-root shape.
            return DefaultRegisterCode.get() + "-" + AppServerPaths.installRoot;
        }
    }

    @Override
    public final String getProductName() {
        return this.properties.getProductName();
    }

    @Override
    public final List<String> getProductVersions() {
        return this.properties.getProductVersions();
    }

    @Override
    public final String getNamespace() {
        return this.properties.getNamespace();
    }

    @Override
    public final String getGroup() {
        return this.properties.getGroup();
    }

    @Override
    public final String getLicenseType() {
        return this.properties.getLicenseType();
    }

}
