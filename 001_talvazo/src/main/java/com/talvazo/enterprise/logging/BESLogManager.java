package com.talvazo.enterprise.logging;

import com.talvazo.enterprise.appserver.common.util.ServerLayoutConstants;
import com.talvazo.enterprise.config.miniparser.ConfigBindingException;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.provider.ConfigProvider;
import com.talvazo.enterprise.config.provider.ConfigProviderException;
import com.talvazo.enterprise.config.provider.ConfigProviderFactory;
import com.talvazo.enterprise.config.provider.ConfigProviderGlobals;
import com.talvazo.enterprise.config.provider.ConfigProviderHelper;
import com.talvazo.enterprise.config.provider.FileConfigProvider;
import org.apache.juli.WebappProperties;
import org.apache.juli.logging.LogConfigurationException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Handler;
import java.util.logging.Logger;

public class BESLogManager extends ClassLoaderLogManager {

    /**
     * Comma-separated handler class names used as root handlers. Not final because the constructor
     * narrows it to the file handler alone when VERBOSE is false.
     */
    private String ROOT_HANDLERS = "com.talvazo.enterprise.logging.AsyncFileHandlerEx,"
        + "com.talvazo.enterprise.logging.AsyncConsoleHandlerEx";

    private final DomTemplate logService;

    private static final boolean VERBOSE;

    static {
        // Sets the verbose property to "true" only when it is not already set, so VERBOSE is true
        // unless the user passed false explicitly. The property name read below must match
        // LOGGING_VERBOSE_PROP for the default to apply.
        System.setProperty(ServerLayoutConstants.LOGGING_VERBOSE_PROP,
                        System.getProperty(ServerLayoutConstants.LOGGING_VERBOSE_PROP, "true"));
        VERBOSE = Boolean.getBoolean("com.talvazo.enterprise.log.verbose");
    }

    public BESLogManager() {
        try {
            // When this flag is set the server config file is never read and a fixed log-service
            // template is used instead. Any failure in either path aborts construction with a
            // RuntimeException.
            boolean useDefaultServerLog = Boolean.getBoolean("com.talvazo.enterprise.serverConfig.useDefaultLogConfig");
            if (useDefaultServerLog) {
                logService = getDefaultServerLogConfig();
            } else {
                logService = initConfig();
            }
        } catch (Exception ex) {
            throw new RuntimeException("Failure to initialize configuration!", ex);
        }
        // Runs after logService is assigned, so only the root handler list depends on VERBOSE, not
        // the configuration choice.
        if (!VERBOSE) {
            ROOT_HANDLERS = "com.talvazo.enterprise.logging.AsyncFileHandlerEx";
        }
    }

    /**
     * Builds a log-service element equivalent to a minimal server config. If com.talvazo.instanceRoot
     * is unset the path becomes "null/logs/server.log". rotation-size 104857600 is 100 * 1024 *
     * 1024 bytes, i.e. 100 MiB.
     */
    public static DomTemplate getDefaultServerLogConfig() {
        DomTemplate template = new DomTemplate();
        template.setTagName("log-service");
        template.setAttribute("log-file", System.getProperty("com.talvazo.instanceRoot") + "/logs/server.log");
        template.setAttribute("rotation-enabled", "true");
        template.setAttribute("rotation-time", "0");
        template.setAttribute("rotation-size", "104857600");
        template.setAttribute("max-history-files", "10");
        return template;
    }

    /**
     * Read configuration information for the given class loader. A <code>logging.properties</code> resource of the
     * class loader is used if present. For the system class loader the file named by the system property <code>
     * java.util.logging.config.file</code> is tried next, and if that is not available either, the log-service
     * configuration is applied.
     * 
     * @param classLoader the ClassLoader for which the configuration is being read.
     * @throws IOException If there are problems reading from the logging properties file.
     */
    protected synchronized void readConfiguration(ClassLoader classLoader) throws IOException {
        InputStream is = null;

        /*
         * First check whether the classloader contains a logging configuration file. If one exists then it is used as
         * the logging configuration for this classloader. If the logging properties file does not exist then we merely
         * use the logger corresponding to an ancestor classloader.
         */
        try {
            // Webapp loaders report whether they have their own config, so the lookup is not
            // delegated to a parent loader's logging.properties.
            if (classLoader instanceof WebappProperties) {
                if (((WebappProperties) classLoader).hasLoggingConfig()) {
                    is = classLoader.getResourceAsStream("logging.properties");
                }
            } else if (classLoader instanceof URLClassLoader) {
                // findResource searches only this loader's own URLs, unlike getResource, so a
                // parent's logging.properties is not picked up here.
                URL logConfig = ((URLClassLoader) classLoader).findResource("logging.properties");
                // If logConfig is non-null then there is a config file
                // for this classLoader.
                if (null != logConfig) {
                    if (Boolean.getBoolean(DEBUG_PROPERTY)) {
                        System.err.println(getClass().getName() + ".readConfiguration(): Found logging.properties at "
                            + logConfig);
                    }

                    is = classLoader.getResourceAsStream("logging.properties");
                } else {
                    if (Boolean.getBoolean(DEBUG_PROPERTY)) {
                        System.err.println(getClass().getName()
                            + ".readConfiguration(): Found no logging.properties");
                    }
                }
            }
        } catch (AccessControlException ace) {
            // If we can't read the logging configuration, then we must be
            // running in some very restricted context. In this case warn
            // the error and do some minimal configuration.
            ClassLoaderLogManager.ClassLoaderLogInfo info = classLoaderLoggers
                .get(ClassLoader.getSystemClassLoader());
            if (info != null) {
                Logger log = info.loggers.get("");
                if (log != null) {
                    Permission perm = ace.getPermission();
                    // A read FilePermission names the blocked file, so the warning can say which
                    // path to grant.
                    if (perm instanceof java.io.FilePermission && perm.getActions().equals("read")) {
                        log.warning("Reading " + perm.getName()
                            + " is not permitted. See \"per context logging\" in the default server.policy file.");
                    } else {
                        log.warning("Reading logging.properties is not permitted in some context. See \"per context logging\" in the default server.policy file.");
                        log.warning("Original error was: " + ace.getMessage());
                    }
                }
            }
        }

        if (is == null) {
            // Only the system loader falls back to java.util.logging.config.file. An unreadable
            // file is reported and then treated as absent, which leads to the log-service
            // configuration.
            if (classLoader == ClassLoader.getSystemClassLoader()) {
                String configFileStr = System.getProperty("java.util.logging.config.file");
                if (configFileStr != null) {
                    try {
                        is = new FileInputStream(replace(configFileStr));
                    } catch (IOException e) {
                        System.err.println("Configuration error");
                        e.printStackTrace();
                    }
                }
            }
        }

        // Create a RootLogger so that any new registered loggers will look for
        // handlers etc. in this file rather than up the tree.
        Logger localRootLogger = new RootLogger();
        if (is == null) {
            if (classLoader != ClassLoader.getSystemClassLoader()) {
                // If this is not the system classoader and there wasn't
                // a configuration file for this classloader then we
                // set the parent logger to be the root logger
                // for the first ancestor classLoader which has a logger.
                ClassLoader current = classLoader.getParent();
                ClassLoaderLogInfo info = null;
                // Walks up ancestors until one already has logging info, so this loader inherits
                // the nearest configured root logger. If none does, the local root keeps no parent
                // here.
                while ((current != null) && (info == null)) {
                    info = getClassLoaderInfo(current);
                    current = current.getParent();
                }

                // We've gone as far as we can, so now set the appropriate
                // parent into our new node
                if (info != null) {
                    localRootLogger.setParent(info.rootNode.logger);
                }
            }
        }

        ClassLoaderLogInfo info = new ClassLoaderLogInfo(new LogNode(null, localRootLogger));

        // Must be registered before readConfiguration/readBESConfiguration, which look up this
        // info by class loader.
        classLoaderLoggers.put(classLoader, info);

        if (is != null) {
            readConfiguration(is, classLoader);
        }
        else {
            // The log-service settings are applied only to the system loader and only when no
            // properties stream was found. Other loaders without a file get nothing beyond the
            // inherited parent.
            if (classLoader == ClassLoader.getSystemClassLoader()) {
                readBESConfiguration(classLoader);
            }
        }

        // The flag lets addLogger recognise the local root logger being added. It is reset in
        // finally so a failure does not leave it set on this thread.
        try {
            // make sure the root logger will be the parent of of this local
            // root logger.
            addingLocalRootLogger.set(Boolean.TRUE);
            addLogger(localRootLogger);
        } finally {
            addingLocalRootLogger.set(Boolean.FALSE);
        }
    }

    /**
     * Applies the module log levels and root handlers of the log-service configuration to the given class loader.
     */
    protected synchronized void readBESConfiguration(ClassLoader classLoader) throws IOException {
        // Assumes readConfiguration has already stored info for this loader. Every put below is
        // skipped when the key exists, so values from properties always take precedence over
        // log-service values.
        ClassLoaderLogInfo info = classLoaderLoggers.get(classLoader);
        List<DomTemplate> mLevels = logService.getElements("module-log-level");
        for (DomTemplate moduleLogLevel : mLevels) {
            String loggerNames = moduleLogLevel.getAttribute("logger-names");
            String moduleNmae = moduleLogLevel.getAttribute("module-name");
            if (!info.props.containsKey(moduleNmae + ".level")) {
                info.props.put(moduleNmae + ".level", moduleLogLevel.getAttribute("level"));
            }
            // logger-names is ';'-separated, and empty segments from "a;;b" or a trailing ';' are
            // skipped. Each name gets the module's level and is tagged with the module name for
            // getProperty(".module").
            String[] names = loggerNames.split(";");
            for (String name : names) {
                if (!"".equals(name)) {
                    if (!info.props.containsKey(name + ".level")) {
                        info.props.put(name + ".level", moduleLogLevel.getAttribute("level"));
                    }
                    if (!info.props.containsKey(name + ".module")) {
                        info.props.put(name + ".module", moduleNmae);
                    }
                }
            }
        }

        String handlers = ROOT_HANDLERS;

        // Extra log-handlers are created and attached to the root logger with the default ones.
        if (logService.getAttribute("log-handlers") != null) {
            handlers = handlers + "," + logService.getAttribute("log-handlers");
        }

        // if no root handlers are defined, we use the default ones
        if (!info.props.containsKey(".handlers")) {
            info.props.put(".handlers", handlers);
        }

        // create the configured handlers
        if (handlers != null) {
            StringTokenizer tok = new StringTokenizer(handlers, ",");
            while (tok.hasMoreTokens()) {
                String handlerName = tok.nextToken().trim();
                // Skips handlers already created for this loader, including duplicates within the
                // list.
                if (info.handlers.containsKey(handlerName)) {
                    continue;
                }

                String handlerClassName = handlerName;
                String prefix = "";

                if (handlerClassName.length() <= 0) {
                    continue;
                }
                // Parse and remove a prefix (prefix start with a digit, such
                // as
                // "10WebAppRoot.")

                if (Character.isDigit(handlerClassName.charAt(0))) {
                    int pos = handlerClassName.indexOf('.');
                    if (pos >= 0) {
                        prefix = handlerClassName.substring(0, pos + 1);
                        handlerClassName = handlerClassName.substring(pos + 1);
                    }
                }
                try {
                    // Construct and store a handler under the specified name
                    this.prefix.set(prefix);
                    Handler handler = (Handler) classLoader.loadClass(handlerClassName).getConstructor().newInstance();
                    this.prefix.set(null);
                    info.handlers.put(handlerName, handler);
                } catch (Exception e) {
                    System.err.println("Handler error");
                    e.printStackTrace();
                }
            }
        }
    }

    public synchronized Logger getLogger(String name) {
        // Creates a BESLogger only when the superclass has no logger registered under this name.
        Logger logger = super.getLogger(name);
        if (logger == null) {
            logger = BESLogger.getLogger(name);
            addLogger(logger);
        }
        return logger;
    }

    public String getProperty(String name) {
        // Every "*.filter" key returns the single log-service log-filter, whatever the logger
        // name.
        if (name.endsWith(".filter")) {
            return getLoggerFilter();
        } else if (name.endsWith(".module")) {
            String result = super.getProperty(name);

            // fall back to the module of the nearest parent logger
            String loggerName = name.substring(0, name.lastIndexOf(".module"));
            // Example: for "a.b.c.module" with no value, tries "a.b.module" and then "a.module".
            // The bare root name is never tried, and an empty result can be returned.
            while ((result == null || result.isEmpty()) && loggerName.contains(".")) {
                loggerName = loggerName.substring(0, loggerName.lastIndexOf("."));
                result = super.getProperty(loggerName + ".module");
            }

            return result;
        } else {
            return super.getProperty(name);
        }
    }

    private String getLoggerFilter() {
        return logService.getAttribute("log-filter");
    }

    public static DomTemplate initConfig() throws ConfigProviderException, LogConfigurationException,
        ConfigBindingException {
        String installRootPath = System.getProperty(ServerLayoutConstants.INSTALL_ROOT_PROPERTY);
        // Without an install root, uses the directory holding the jar that contains this class and
        // publishes it as a system property for later readers.
        if (installRootPath == null) {
            File jarLocation = jarLocation();
            installRootPath = jarLocation.getParent();
            System.setProperty(ServerLayoutConstants.INSTALL_ROOT_PROPERTY, installRootPath);
        }

        File installRoot = new File(installRootPath);

        ClassLoader configProviderClassloader = null;
        try {
            configProviderClassloader = buildConfigProviderClassLoader(installRoot);
        } catch (MalformedURLException mlfEx) {
            mlfEx.printStackTrace();
            System.out.println("Failure to create config provider classloader!");
            // An unusable lib or plugins URL ends the JVM, not just this call.
            System.exit(1);
        }

        String instanceRoot = System.getProperty(ServerLayoutConstants.INSTANCE_ROOT_PROPERTY);
        File confDir = new File(instanceRoot, ServerLayoutConstants.CONFIG_DIR);
        File configFile = new File(confDir, ServerLayoutConstants.CONFIG_FILENAME);

        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        DomTemplate domTemplate;
        try {
            // The provider is looked up with the lib/plugins loader as context loader, which is
            // always restored afterwards, even if parsing fails.
            Thread.currentThread().setContextClassLoader(configProviderClassloader);

            ConfigProvider provider = getConfigProvider(configFile.getAbsolutePath());
            String configText = getConfigText(provider);
            domTemplate = parseConfig(configText);
            domTemplate = domTemplate.getElement("log-service");
            // Publishes the parsed log-service element so other components can reuse it without
            // reparsing.
            ConfigProviderGlobals.addGlobalItem("logServiceConfig", domTemplate);


        } finally {
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }

        return domTemplate;
    }


    protected static ConfigProvider getConfigProvider(String defaultConfigFile) throws ConfigProviderException {
        Map<String, String> configProperties = ConfigProviderFactory.getConfigProperites();
        String provider = configProperties.get(ConfigProvider.PROVIDER_CLASS);
        // without a configured provider, read the given config file
        if (provider == null) {
            configProperties.put(ConfigProvider.PROVIDER_CLASS, FileConfigProvider.class.getCanonicalName());
            configProperties.put(FileConfigProvider.FILE_URI, defaultConfigFile);
        }

        return ConfigProviderFactory.getConfigProvider(configProperties);
    }

    protected static String getConfigText(ConfigProvider provider) throws ConfigProviderException {
        String configText = provider.getConfigText();

        if (configText == null) {
            throw new ConfigProviderException("Failure to load configuration from: " + provider.getIdentifier() + "!");
        }

        return configText;
    }


    private static DomTemplate parseConfig(String configText) throws ConfigBindingException {

        return ConfigProviderHelper.parseLogService(configText);

    }

    private static ClassLoader buildConfigProviderClassLoader(File installRootDir) throws MalformedURLException {
        try {
            List<URL> urls = new ArrayList<>();
            // Only regular files ending in ".jar" are added. A missing lib directory yields null
            // from listFiles and adds nothing.
            FileFilter jarFileFilter = pathname -> pathname.isFile() && pathname.getName().endsWith(".jar");
            // normal jars
            File libDir = new File(installRootDir, "lib");
            File[] libJars = libDir.listFiles(jarFileFilter);
            if (libJars != null) {
                for (File jarFile : libJars) {
                    urls.add(jarFile.toURI().toURL());
                }
            }
            // plugin jars
            File pluginJarsDir = new File(installRootDir, "plugins");
            if (pluginJarsDir.exists()) {
                File[] pluginJars = pluginJarsDir.listFiles(jarFileFilter);
                if (pluginJars != null) {
                    for (File jarFile : pluginJars) {
                        urls.add(jarFile.toURI().toURL());
                    }
                }
            }

            return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader());
        } catch (MalformedURLException mfEx) {
            throw mfEx;
        }

    }

    private static File jarLocation() {
        Class<?> clazz = BESLogManager.class;
        String resourceName = clazz.getName().replace(".", "/") + ".class";
        URL resource = clazz.getClassLoader().getResource(resourceName);
        if (resource == null) {
            throw new IllegalArgumentException("Cannot get install path from " + clazz + " class location!");
        }
        // Only works when this class is loaded from a jar. Exploded class directories are
        // rejected.
        if (resource.getProtocol().equals("jar")) {
            try {
                JarURLConnection c = (JarURLConnection) resource.openConnection();
                URL jarFile = c.getJarFileURL();
                try {
                    return new File(jarFile.toURI());
                } catch (URISyntaxException e) {
                    // Falls back to the raw URL path when the jar URL cannot be turned into a URI,
                    // such as when it has unescaped spaces.
                    return new File(jarFile.getPath());
                }
            } catch (IOException ex) {
                throw new IllegalArgumentException("Cannot open jar file " + resource + "!", ex);
            }
        }

        throw new IllegalArgumentException("Don't support packaging " + resource + "!");
    }

}
