package com.talvazo.appserv.lic.client.request;

import com.talvazo.appserv.lic.client.source.LicenseSource;

/**
 * The application that asks the license server for a license, identified by its license code.
 */
public interface RequestSource extends LicenseSource {

    String getLicenseCode();

    /**
     * The client identity a granted license is bound to.
     */
    @Override
    default String getName() {
        return getLicenseCode();
    }

    /**
     * Only product versions containing this text are asked for; null asks for all of them.
     */
    default String getProductVersion() {
        return null;
    }
}
