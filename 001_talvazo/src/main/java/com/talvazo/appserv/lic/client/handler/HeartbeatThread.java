/*
 * Every heartbeat interval, either tries to replace an expired or cache-backed license with a
 * fresh one, or, while the current license is live, pings the license servers and touches the
 * local cache if one answers. It reads and writes the shared LicenseHandler singleton: its
 * license, its usingCachedLicense flag, its request source, server URLs and cache. The loop ends
 * once stopRunning clears the flag.
 */
package com.talvazo.appserv.lic.client.handler;

import com.talvazo.appserv.lic.client.LicenseClientException;
import com.talvazo.appserv.lic.client.handler.cache.LicenseCache;
import com.talvazo.appserv.lic.client.handler.bean.License;
import com.talvazo.appserv.lic.client.info.ApplicationInfo;

import java.util.List;

final class HeartbeatThread extends Thread {
    private final LicenseHandler licenseHandler = LicenseHandler.getInstance();

    private boolean running = true;

    public HeartbeatThread() {
        super("licManagerHeartbeatThread");
    }

    public final void stopRunning() {
        this.running = false;
    }

    @Override
    public final void run() {
        while (running) {
            try {
                License license = this.licenseHandler.getLicense();
                LicenseCache licenseCache = licenseHandler.getLicenseCache();

                // An expire time of -1 marks a license that never lapses and is left out of the
                // check; with expireTime 1000 and a clock of 2000 the flag is true.
                long expireTime = license.getExpireTime();

                // license expired
                boolean flag = System.currentTimeMillis() > expireTime && expireTime != -1;

                // cached license
                if (flag || this.licenseHandler.usingCachedLicense) {
                    try {
                        // Product versions are tried in order, and the pass stops at the first one
                        // that yields a license. A LicenseClientException for one version is
                        // logged and the next is tried, while any other exception ends this pass.
                        List<ApplicationInfo> appInfos = LicenseHandler.buildApplicationInfos(this.licenseHandler.requestSource);
                        for (ApplicationInfo appInfo : appInfos) {
                            try {
                                // Reset current ApplicationInfo
                                LicenseRequester.setCurrentAppInfo(appInfo);
                                License license0;
                                if ((license0 = licenseHandler.fetchLicense()) != null) {
                                    licenseHandler.setLicense(license0);
                                    // Clearing the flag sends later passes to the heartbeat branch
                                    // instead of refetching.
                                    licenseHandler.usingCachedLicense = false;
                                    licenseCache.save(license0);

                                    LicenseHandler.logger.warning("A new license is obtained from the License Manager.");
                                    break;
                                }
                            } catch (LicenseClientException e) {
                                LicenseHandler.logger.fine("Update License error:" + e.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        LicenseHandler.logger.fine("Update License error:" + e.getMessage());
                    }
                } else {
                    boolean alive = false;
                    for (String serverUrl : this.licenseHandler.serverUrls) {
                        // check license server is still alive
                        if (LicenseRequester.isServerAlive(serverUrl)) {
                            alive = true;
                            break;
                        }
                    }
                    if (alive) {
                        licenseCache.touch();
                    }
                }
            } finally {

                // Sleeping in finally keeps the pause even when a pass throws; the default
                // interval of 30 gives 30000 ms. An interrupt is swallowed and the running flag is
                // checked again.
                try {
                    if (this.running) {
                        sleep(1000L * LicenseHandler.heartbeatInterval);
                    }
                } catch (Exception ignore) {
                }

            }
        }
    }
}
