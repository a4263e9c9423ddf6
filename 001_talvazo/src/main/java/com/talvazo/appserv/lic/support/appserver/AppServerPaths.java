/*
 * Resolves the application server root directory once, at class initialization, into the public
 * static installRoot that other classes read.
 */
package com.talvazo.appserv.lic.support.appserver;

import com.talvazo.appserv.lic.util.LicenseUtils;

import java.io.File;

public final class AppServerPaths {

    /**
     * AS根目录
     */
    public static String installRoot;

    static {
        // 优先使用系统属性中的路径
        String as1 = System.getProperty("com.talvazo.installRoot");
        // A non-blank patchRoot that differs from a set installRoot property replaces it.
        String as2 = System.getProperty("com.talvazo.patchRoot");
        // With no installRoot property, the root is derived from where the LicenseUtils classes
        // were loaded, and patchRoot is ignored.
        if (as1 == null || "".equals(as1.trim())) {
            // 通过代码源位置推断根目录
            final java.security.ProtectionDomain domain = LicenseUtils.class.getProtectionDomain();
            final java.security.CodeSource cs = domain.getCodeSource();
            final java.net.URL sourceURL = cs.getLocation();
            String sourcePath = sourceURL.getPath();
            if (sourcePath == null) {
                throw new IllegalStateException("Could not find code source path for appserver license.");
            }

            String os = System.getProperty("os.name");
            // On Windows, a URL path like /C:/x/lic.jar loses its leading slash to become a usable
            // file path.
            if (os != null && os.toLowerCase().startsWith("windows") && sourcePath.startsWith("/")) {
                sourcePath = sourcePath.replaceFirst("/", "");
            }

            File f = new File(sourcePath);
            // SpringBoot环境下取上一级目录
            try {
                // If this class can be loaded, the jar's own directory is used; otherwise the root
                // is three levels up, so root/lib/sub/lic.jar gives root.
                Class.forName("com.talvazo.enterprise.springboot.autoconfigure.BesProperties");
                as1 = f.getParentFile().getAbsolutePath();
            } catch (ClassNotFoundException e) {
                // 否则取上三级目录
                as1 = f.getParentFile().getParentFile().getParentFile().getAbsolutePath();
            }
        } else if (as2 != null && !"".equals(as2.trim()) && !as1.equals(as2)) {
            // patchRoot与installRoot不同时，以patchRoot为准
            as1 = as2;
        }
        installRoot = as1;
    }

}
