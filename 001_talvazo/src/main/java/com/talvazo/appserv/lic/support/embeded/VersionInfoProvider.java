/*
 * Supplies the major version string from VersionUtil as the name that LiteLicManagerBuilder sets
 * as each manager's expected version.
 */
package com.talvazo.appserv.lic.support.embeded;

import com.talvazo.appserv.lic.support.NameProvider;
import com.talvazo.enterprise.appserver.common.util.VersionUtil;

public final class VersionInfoProvider implements NameProvider {
    @Override
    public final String getName() {
        return VersionUtil.getVersionMajor();
    }

}
