package com.talvazo.appserv.lic.client.handler;

import com.talvazo.appserv.lic.support.appserver.LicenseKind;

/**
 * Maps the distribution edition sent by the license server to a license type name.
 */
final class LicenseTypeMapper {

    private LicenseTypeMapper() {
    }

    /**
     * An edition named like a LicenseKind gives that kind; any other edition is kept as it is.
     */
    static String fromEdition(String edition) {
        for (LicenseKind kind : LicenseKind.values()) {
            if (kind.name().equals(edition)) {
                return kind.toString();
            }
        }
        return edition;
    }
}
