/*
 * Builds EmbeddedLicense managers for license files whose names match bes.<x>.txt, and stamps each
 * with the major version from one shared VersionInfoProvider as its expected version.
 */
package com.talvazo.appserv.lic.support.embeded;

import com.talvazo.appserv.lic.support.AbstractLicenseBuilder;
import com.talvazo.appserv.lic.support.LicenseManager;
import com.talvazo.appserv.lic.support.NameProvider;

import java.io.File;

public class LiteLicManagerBuilder extends AbstractLicenseBuilder {

    /**
     * One shared instance, also returned by getNameProvider.
     */
    private static final NameProvider VERSION_PROVIDER = new VersionInfoProvider();

    @Override
    public final boolean accepts(File file) {
        final String fileName = file.getName();
        return fileName.matches("bes\\..+\\.txt");
    }

    @Override
    protected final LicenseManager createManager(File file, String dir) {
        EmbeddedLicense manager = null;
        // A null file gives the manager its default path under dir; otherwise the file's absolute
        // path becomes its source path.
        if (file == null) {
            manager = new EmbeddedLicense(dir);
        } else {
            manager = new EmbeddedLicense(dir, file.getAbsolutePath());
        }
        manager.setExpectedVersion(VERSION_PROVIDER.getName());
        return manager;
    }

    @Override
    public final NameProvider getNameProvider() {
        return VERSION_PROVIDER;
    }
}
