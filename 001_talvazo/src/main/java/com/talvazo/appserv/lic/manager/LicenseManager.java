/*
 * Singleton that wires one LicenseHandler and answers license queries through it. Callers must
 * call setModules before initialize, because initialize splits the module string on commas into
 * the server URL list. They must call initialize before isValid or getLicense, which use the
 * handler directly. The handler gets LicenseConfig as its request source, LicenseSettings as its
 * signed payload, and a cache in the install root's license directory keyed by the license code.
 */
package com.talvazo.appserv.lic.manager;

import com.talvazo.appserv.lic.client.handler.LicenseHandler;
import com.talvazo.appserv.lic.client.handler.bean.License;
import com.talvazo.appserv.lic.client.handler.cache.LicenseCache;
import com.talvazo.appserv.lic.support.appserver.AppServerPaths;

import java.util.Arrays;

/**
 * @desc 授权管理器
 */
public final class LicenseManager {

    // singleton
    private static final LicenseManager INSTANCE = new LicenseManager();

    // 产品模块
    private String modules;

    // Handler
    private LicenseHandler handler;

    // ctor
    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化资源
     */
    public final void initialize() {
        // Only the first call builds the handler; later calls keep the existing one, even after
        // setModules has changed the module string.
        if (handler == null) {
            final LicenseHandler h = LicenseHandler.getInstance();
            // For example, "a,b" gives the URL list [a, b]; a null module string throws here.
            h.setServerUrls(Arrays.asList(this.modules.split(",")));

            // 授权请求源
            final LicenseConfig lc = LicenseConfig.getInstance();
            h.setRequestSource(lc);

            // 签名
            h.setSignedPayload(new LicenseSettings());

            // 授权缓存
            final LicenseCache cache = new LicenseCache(AppServerPaths.installRoot + "/license", lc.getLicenseCode());
            h.setLicenseCache(cache);

            // The field is assigned last, so a failure above leaves handler null and a later call
            // tries again.
            this.handler = h;
        }
    }

    /**
     * get isValid
     */
    public final boolean isValid() {
        return this.handler.acquireLicense();
    }

    /**
     * get license
     */
    public final License getLicense() {
        return this.handler.getLicense();
    }

    /**
     * set modules
     */
    public final void setModules(String modules) {
        this.modules = modules;
    }

}
