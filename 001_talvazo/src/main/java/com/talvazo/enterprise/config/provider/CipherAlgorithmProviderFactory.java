/*
 * Builds a set of cipher providers once, lazily, and sends each encrypt, decrypt and cipher-text
 * check to one of them. On first use, init either wraps a class named by system properties through
 * reflection, or gathers providers by service lookup and then adds
 * DefaultCipherAlgorithmProviderImpl under its own tag. Service lookup goes through the context
 * class loader, or through one loader per subdirectory of the install root's lib/provider when a
 * start script exists. The string methods other than encrypt(String) pick a provider by the
 * leading {...} tag of their text and fall back to the default. encrypt(String) and the byte-array
 * methods always use the default.
 */
package com.talvazo.enterprise.config.provider;

import com.talvazo.enterprise.appserver.common.aes.SPIUtils;
import com.talvazo.enterprise.appserver.common.util.StringUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 加解密功能提供工厂
 * <p>
 */
public class CipherAlgorithmProviderFactory {

    /**
     * Created on first use by getLogger.
     */
    private Logger logger = null;

    /**
     * Read once when the class is loaded. When this name and both method names pass
     * StringUtils.ok, init wraps this class through reflection instead of running service lookup.
     */
    private static final String EXTENT_CIPHER_ALGO_PROVIDER_CLASS_NAME = System.getProperty(
        "com.talvazo.enterprise.cipher.algorithm.className");

    /**
     * The named method must exist as public overloads taking (String) and (String, byte[], byte[])
     * and (byte[], byte[], byte[]), or building the wrapper fails.
     */
    private static final String EXTENT_CIPHER_ALGO_PROVIDER_ENCRYPT_METHOD_NAME = System.getProperty(
        "com.talvazo.enterprise.cipher.algorithm.encryptMethod", "encrypt");

    /**
     * The named method must exist as public overloads taking (String) and (String, byte[]) and
     * (byte[], byte[]).
     */
    private static final String EXTENT_CIPHER_ALGO_PROVIDER_DECRYPT_METHOD_NAME = System.getProperty(
        "com.talvazo.enterprise.cipher.algorithm.decryptMethod", "decrypt");

    /**
     * Prefix that the wrapper's isCipherText looks for and that its decrypt(String) cuts off, five
     * characters long.
     */
    private static final String EXT_TAG = "{EXT}";

    // 默认实现类
    private CipherAlgorithmProvider cipherAlgorithmProvider = null;

    // 其他實現類，引入时实现
    private Map<String, CipherAlgorithmProvider> providerMap;

    // 是否已初始化
    private volatile boolean initialized = false;

    private CipherAlgorithmProviderFactory() {
    }

    /**
     * The JVM initializes the holder class only on the first getInstance call, and only once, so
     * the single factory is created lazily without locking.
     */
    private static final class FactoryHolder {

        private static final CipherAlgorithmProviderFactory factory = new CipherAlgorithmProviderFactory();
    }

    public static CipherAlgorithmProviderFactory getInstance() {
        return FactoryHolder.factory;
    }

    /**
     * 提供加密功能
     *
     * @param context 加密内容
     * @return 加密后字符串
     * @throws Exception e
     */
    public String encrypt(String context) throws Exception {
        CipherAlgorithmProvider provider = getCipherAlgorithmProvider();
        return provider.encrypt(context);
    }

    /**
     * 提供使用指定密钥、iv加密功能
     *
     * @param context 加密内容
     * @param keys    指定密钥
     * @param iv      指定iv
     * @return 加密后字符串
     * @throws Exception e
     */
    public String encrypt(String context, byte[] keys, byte[] iv) throws Exception {
        // The provider is chosen by the prefix of the plain text itself, so input that starts with
        // a registered tag goes to that provider.
        CipherAlgorithmProvider provider = getCipherAlgorithmProvider(context);
        return provider.encrypt(context, keys, iv);
    }

    /**
     * 提供使用指定密钥、iv加密功能
     *
     * @param bytes 加密内容
     * @param keys  指定密钥
     * @param iv    指定iv
     * @return 加密字节数组
     * @throws Exception e
     */
    public byte[] encrypt(byte[] bytes, byte[] keys, byte[] iv) throws Exception {
        CipherAlgorithmProvider provider = getCipherAlgorithmProvider();
        return provider.encrypt(bytes, keys, iv);
    }

    /**
     * 提供解密功能
     *
     * @param cipherText 密文
     * @return 解密后字符串
     * @throws Exception e
     */
    public String decrypt(String cipherText) throws Exception {
        CipherAlgorithmProvider provider = getCipherAlgorithmProvider(cipherText);
        return provider.decrypt(cipherText);
    }

    /**
     * 提供使用指定key解密的功能
     *
     * @param cipherText 密文
     * @param keys       密钥
     * @return 解密后字符串
     * @throws Exception e
     */
    public String decrypt(String cipherText, byte[] keys) throws Exception {
        CipherAlgorithmProvider provider = getCipherAlgorithmProvider(cipherText);
        return provider.decrypt(cipherText, keys);
    }


    /**
     * 提供使用指定key解密的功能
     *
     * @param encryptedContent 密文
     * @param keys             密钥
     * @return 解密后字节数组
     * @throws Exception e
     */
    public byte[] decrypt(byte[] encryptedContent, byte[] keys) throws Exception {
        CipherAlgorithmProvider provider = getCipherAlgorithmProvider();
        return provider.decrypt(encryptedContent, keys);
    }

    /**
     * 判断是否是密文
     *
     * @param cipherText 密文
     * @return true/false
     */
    public boolean isCipherText(String cipherText) {
        try {
            // Any failure, including a failing init, is reported as not cipher text.
            return getCipherAlgorithmProvider(cipherText).isCipherText(cipherText);
        } catch (Exception ignore) {

        }
        return false;
    }

    /**
     * 初始化
     *
     * @throws Exception e
     */
    private synchronized void init() throws Exception {
        // If a previous init threw, initialized is still false, so this call tries the whole setup
        // again.
        if (initialized) {
            return;
        }
        if (isNotImplementInterface()) {
            // In the wrapper path there is no service lookup and no
            // DefaultCipherAlgorithmProviderImpl: the wrapper is both the default and the only map
            // entry.
            cipherAlgorithmProvider = getCipherAlgorithmProviderWrapper();
            providerMap = new LinkedHashMap<>();
            providerMap.put(cipherAlgorithmProvider.getCipherTag(), cipherAlgorithmProvider);
            initialized = true;
            return;
        }

        providerMap = new LinkedHashMap<>();
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (isLite()) {
            loadLiteProviders();
        } else {
            loadSpringBootProviders(classLoader);
        }
        // The default is put last, so it replaces any loaded provider that reports the same tag.
        // The conflict check in loadLiteProviders runs before the default is in the map, so it
        // cannot catch such a clash.
        cipherAlgorithmProvider = new DefaultCipherAlgorithmProviderImpl();
        providerMap.put(cipherAlgorithmProvider.getCipherTag(), cipherAlgorithmProvider);
        // Set only after the map and default are filled, so a reader that sees true through the
        // volatile flag also sees them.
        initialized = true;
    }

    /**
     * 获取默认加解密实现类
     *
     * @return 加解密实现类
     * @throws Exception e
     */
    private CipherAlgorithmProvider getCipherAlgorithmProvider() throws Exception {
        // The initialized flag is volatile and init is synchronized, so only one call runs init.
        if (!initialized) {
            init();
        }
        return cipherAlgorithmProvider;
    }

    /**
     * 获取密文指定的加解密实现类
     *
     * @param cipherText 密文
     * @return 加解密实现类
     * @throws Exception e
     */
    private CipherAlgorithmProvider getCipherAlgorithmProvider(String cipherText) throws Exception {
        if (!initialized) {
            init();
        }
        // Example: "{AES}xyz" gives tag "{AES}". If no provider is registered under that tag, or
        // the text has no tag, the default is returned.
        String tag = extractTag(cipherText);
        CipherAlgorithmProvider provider = providerMap.get(tag);
        return provider != null ? provider : cipherAlgorithmProvider;
    }

    /**
     * 通过系统属性指定的类及方法名包装加解密实现类
     *
     * @return 加解密实现类
     * @throws Exception e
     */
    private CipherAlgorithmProvider getCipherAlgorithmProviderWrapper() throws Exception {

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // The class comes from the context class loader and needs a public no-arg constructor.
        // getMethod sees only public methods, so a missing overload throws NoSuchMethodException
        // and leaves the factory uninitialized.
        final Class decryptClass = classLoader.loadClass(EXTENT_CIPHER_ALGO_PROVIDER_CLASS_NAME);
        final Object delegate = decryptClass.getConstructor().newInstance();
        final Method encryptMethod = decryptClass.getMethod(EXTENT_CIPHER_ALGO_PROVIDER_ENCRYPT_METHOD_NAME,
            String.class);
        final Method encryptMethod1 = decryptClass.getMethod(EXTENT_CIPHER_ALGO_PROVIDER_ENCRYPT_METHOD_NAME,
            String.class, byte[].class, byte[].class);
        final Method encryptMethod2 = decryptClass.getMethod(EXTENT_CIPHER_ALGO_PROVIDER_ENCRYPT_METHOD_NAME,
            byte[].class, byte[].class, byte[].class);
        final Method decryptMethod = decryptClass.getMethod(EXTENT_CIPHER_ALGO_PROVIDER_DECRYPT_METHOD_NAME,
            String.class);
        final Method decryptMethod1 = decryptClass.getMethod(EXTENT_CIPHER_ALGO_PROVIDER_DECRYPT_METHOD_NAME,
            String.class, byte[].class);
        final Method decryptMethod2 = decryptClass.getMethod(EXTENT_CIPHER_ALGO_PROVIDER_DECRYPT_METHOD_NAME,
            byte[].class, byte[].class);

        return new CipherAlgorithmProvider() {

            @Override
            public String encrypt(String context) throws Exception {
                // Exceptions thrown inside the delegate reach the caller wrapped in
                // InvocationTargetException.
                return encryptMethod.invoke(delegate, context).toString();
            }

            @Override
            public String encrypt(String context, byte[] keys, byte[] iv) throws Exception {
                return encryptMethod1.invoke(delegate, context, keys, iv).toString();
            }

            @Override
            public byte[] encrypt(byte[] bytes, byte[] keys, byte[] iv) throws Exception {
                return (byte[]) encryptMethod2.invoke(delegate, bytes, keys, iv);
            }

            @Override
            public String decrypt(String cipherText) throws Exception {
                // The tag is cut off before delegating: "{EXT}abc" becomes "abc". The other
                // delegating methods pass their input unchanged.
                return decryptMethod.invoke(delegate, cipherText.substring(EXT_TAG.length())).toString();
            }

            @Override
            public String decrypt(String cipherText, byte[] keys) throws Exception {
                return decryptMethod1.invoke(delegate, cipherText, keys).toString();
            }

            @Override
            public byte[] decrypt(byte[] encryptedContent, byte[] keys) throws Exception {
                return (byte[]) decryptMethod2.invoke(delegate, encryptedContent, keys);
            }

            @Override
            public boolean isCipherText(String cipherText) {
                return cipherText != null && cipherText.startsWith(EXT_TAG);
            }
        };
    }

    /**
     * 是否未实现相关接口
     *
     * @return true|false
     */
    private boolean isNotImplementInterface() {
        boolean ok = StringUtils.ok(EXTENT_CIPHER_ALGO_PROVIDER_CLASS_NAME)
            && StringUtils.ok(EXTENT_CIPHER_ALGO_PROVIDER_ENCRYPT_METHOD_NAME)
            && StringUtils.ok(EXTENT_CIPHER_ALGO_PROVIDER_DECRYPT_METHOD_NAME);
        return ok;
    }

    private Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger("javax.enterprise.system.util");
        }

        return logger;
    }

    /**
     * 提取密文字符串的前缀
     *
     * @param text 密文
     * @return 标签
     */
    private String extractTag(String text) {
        // "{AES}abc" gives "{AES}", and "{}x" gives "{}". "{abc", which has no closing brace, and
        // "abc" both give null.
        if (text != null && text.startsWith("{")) {
            int end = text.indexOf("}", 1);
            if (end > 0) {
                return text.substring(0, end + 1);
            }
        }
        return null;
    }

    /**
     * springboot 加载方式
     *
     * @param classLoader classLoader
     */
    private void loadSpringBootProviders(ClassLoader classLoader) {
        // Every listed name is instantiated and failures are logged and skipped. A later provider
        // with the same tag replaces an earlier one.
        List<String> providerNames = SPIUtils.findAllServiceProviders(
            CipherAlgorithmProvider.class.getCanonicalName(), classLoader);
        CipherAlgorithmProvider p;
        for (String name : providerNames) {
            try {
                p = (CipherAlgorithmProvider) classLoader.loadClass(name).newInstance();
                providerMap.put(p.getCipherTag(), p);
            } catch (Exception exception) {
                if (getLogger().isLoggable(Level.SEVERE)) {
                    getLogger().log(Level.SEVERE, "Failed to construct instance of CipherAlgorithmProvider.",
                        exception);
                }
            }
        }
    }

    /**
     * 判断是否是lite
     *
     * @return true/false
     */
    private boolean isLite() {
        String besHome = System.getProperty("com.talvazo.installRoot");
        if (besHome == null) {
            return false;
        }
        // The lite layout is detected by a start script under the install root, either the Unix or
        // the Windows form.
        return new File(besHome, "bin/startserver").exists()
            || new File(besHome, "bin/startserver.bat").exists();
    }

    /**
     * 加载lite扩展的加解密实现类
     *
     * @throws Exception e
     */
    private void loadLiteProviders() throws Exception {
        File providerDir = new File(System.getProperty("com.talvazo.installRoot"), "lib/provider");
        if (!providerDir.isDirectory()) {
            return;
        }

        // Each subdirectory gets its own URLClassLoader, with this class's loader as parent, so
        // providers in different directories do not see each other's jars.
        File[] subDirs = providerDir.listFiles(File::isDirectory);
        if (subDirs == null) {
            return;
        }

        for (File dir : subDirs) {
            URL[] urls = getProviderUrls(dir);
            // A directory without jar files is skipped without creating a loader.
            if (urls.length == 0) {
                continue;
            }

            URLClassLoader classLoader = new URLClassLoader(urls, getClass().getClassLoader());
            List<String> names = SPIUtils.findAllServiceProviders(
                CipherAlgorithmProvider.class.getCanonicalName(), classLoader);
            if (names.isEmpty()) {
                // A loader that yields no provider is closed so its jars are released. Loaders of
                // accepted providers stay open because the providers keep loading classes through
                // them.
                classLoader.close();
                continue;
            }

            // Only the first provider found in a directory is used.
            String name = names.get(0);
            if (StringUtils.ok(name)) {
                try {
                    CipherAlgorithmProvider provider = (CipherAlgorithmProvider) classLoader.loadClass(name)
                        .newInstance();

                    // 不允许原加密标签冲突
                    if (providerMap.get(provider.getCipherTag()) != null) {
                        // This exception is caught below: the directory's loader is closed and the
                        // failure logged. The provider that registered the tag first keeps it.
                        throw new RuntimeException(
                            "The cipherTag of the " + provider.getClass().getName()
                                + " conflicts with the " + providerMap.get(provider.getCipherTag())
                                .getClass()
                                .getName() + "!");
                    }

                    providerMap.put(provider.getCipherTag(), provider);

                    // A warm-up decrypt of the tag followed by the provider's hash code runs with
                    // the provider's own loader as context loader. Any Throwable is ignored, and
                    // the old loader is put back in finally.
                    ClassLoader old = Thread.currentThread().getContextClassLoader();
                    try {
                        Thread.currentThread().setContextClassLoader(classLoader);
                        // 预热
                        provider.decrypt(provider.getCipherTag() + provider.hashCode());
                    } catch (Throwable t) {

                    } finally {
                        Thread.currentThread().setContextClassLoader(old);
                    }
                } catch (Exception exception) {
                    classLoader.close();
                    if (getLogger().isLoggable(Level.SEVERE)) {
                        getLogger().log(Level.SEVERE, "Failed to construct instance of CipherAlgorithmProvider.",
                            exception);
                    }
                }
            }
        }
    }

    private URL[] getProviderUrls(File dir) throws Exception {
        // Only files directly in the directory whose names end in .jar are taken.
        File[] jarFiles = dir.listFiles((d, name) -> name.endsWith(".jar"));
        // 文件排序
        Arrays.sort(jarFiles, (f1, f2) -> {
            String prefixA = extractPrefix(f1.getName());
            String prefixB = extractPrefix(f2.getName());
            int prefixCompare = prefixA.compareTo(prefixB);
            if (prefixCompare != 0) {
                return prefixCompare;
            }
            String[] v1 = extractVersion(f1.getName()).split("\\.");
            String[] v2 = extractVersion(f2.getName()).split("\\.");
            // The arguments are swapped to get a descending order. Example: for crypto-1.10.jar
            // against crypto-1.9.jar, compareVersion([1,9],[1,10]) returns -1, so 1.10 comes
            // first.
            return compareVersion(v2, v1);
        });
        URL[] urls = Arrays.stream(jarFiles)
            .map(file -> {
                try {
                    return file.toURI().toURL();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            })
            .toArray(URL[]::new);
        return urls;
    }

    private String extractPrefix(String filename) {
        // A name without a hyphen, such as crypto.jar, becomes its own prefix, "crypto.jar".
        return filename.split("-")[0];
    }

    private String extractVersion(String filename) {
        // The lazy match stops at the first hyphen followed by digits: "crypto-impl-2.3.1.jar"
        // gives "2.3.1". Without such a hyphen the name is returned unchanged.
        return filename.replaceAll(".*?-(\\d+(?:\\.\\d+)*).*", "$1");
    }

    private int compareVersion(String[] v1, String[] v2) {
        int maxLength = Math.max(v1.length, v2.length);
        for (int i = 0; i < maxLength; i++) {
            try {
                // A missing part counts as 0, so 1.2 and 1.2.0 compare as equal.
                int num1 = i < v1.length ? Integer.parseInt(v1[i]) : 0;
                int num2 = i < v2.length ? Integer.parseInt(v2[i]) : 0;
                if (num1 != num2) {
                    return Integer.compare(num1, num2);
                }
            } catch (Exception e) {
                // Any part that is not a number makes the two versions compare as equal, which
                // keeps their relative order from the sort.
                return 0;
            }
        }
        return 0;
    }
}
