/*
 * Static entry point that picks one LicenseBuilder for the whole JVM and hands out LicenseManager
 * instances from it. The builder class name comes from the builder_name setting in ConfigStore.
 * That class is instantiated reflectively once, when this class initializes. Each create overload
 * forwards to the builder and attaches that same builder to a non-null result, so getBuilderName
 * can later resolve its name.
 */
package com.talvazo.appserv.lic.support;

import com.talvazo.appserv.lic.props.ConfigStore;
import com.talvazo.appserv.lic.util.ByteStringUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * <p>LicenseManager的工厂，采用工厂模式和策略模式来实现.</p>
 *
 */
public final class LicenseManagerFactory {
    /**
     * Shared by every call; set only by the static initializer.
     */
    private static LicenseBuilder builder;

    static {
        // 读取结果未被使用
        System.getProperty("com.talvazo.patchEnv", "instance");
        String builderName = ConfigStore.getProperty("builder_name");

        // A blank name or any reflection failure below makes class initialization fail, so the
        // first use of this factory throws ExceptionInInitializerError.
        if (ByteStringUtils.isBlank(builderName)) {
            throw new RuntimeException("Could not find suitable builder.");
        }

        try {
            Class<?> builderClazz = Class.forName(builderName);
            // Requires a public no-argument constructor; a class that does not implement
            // LicenseBuilder fails at the cast with ClassCastException, which this catch does not
            // cover.
            Constructor<?> defaultCtor = builderClazz.getConstructor();
            builder = (LicenseBuilder) defaultCtor.newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * <p>通过指定的license文件和id来创建相应的LicenseManager.</p>
     * @param fileName license文件
     * @param licenseId licenseId
     * @return LicenseManager
     * @throws IllegalStateException 如果没有找到合适的builder
     */
    public static LicenseManager create(File fileName, String licenseId) {
        if (builder == null) {
            throw new IllegalStateException("Could not find suitable builder to build license manager.");
        }

        LicenseManager lm = builder.create(fileName, licenseId);
        if (lm != null) {
            // Without this, getBuilderName on the manager would dereference a null builder.
            lm.setBuilder(builder);
        }
        return lm;
    }

    /**
     * <p>通过指定的id来创建相应的LicenseManager</p>
     * @param licenseId licenseId
     * @return LicenseManager
     * @throws IllegalStateException 如果没有找到合适的builder
     */
    public static LicenseManager create(String licenseId) {
        if (builder == null) {
            throw new IllegalStateException("Could not find suitable builder to build license manager.");
        }
        LicenseManager lm = builder.create(licenseId);
        if (lm != null) {
            lm.setBuilder(builder);
        }
        return lm;
    }

    /**
     * <p>通过指定的id和license文件来创建相应的LicenseManager.</p>
     * @param licenseId licenseId
     * @param fileName license文件
     * @return LicenseManager
     * @throws IllegalStateException 如果没有找到合适的builder
     */
    public static LicenseManager create(String licenseId, File fileName) {
        if (builder == null) {
            throw new IllegalStateException("Could not find suitable builder to build license manager.");
        }
        // Same as create(File, String), with the arguments in the other order.
        LicenseManager lm = builder.create(fileName, licenseId);
        if (lm != null) {
            lm.setBuilder(builder);
        }
        return lm;
    }
}
