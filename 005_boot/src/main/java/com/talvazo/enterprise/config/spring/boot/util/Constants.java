/*
 * Holds the property keys used to choose a configuration provider and to set up Nacos, ZooKeeper
 * and Apollo clients, together with two lists of file extensions. Keys are grouped by backend, and
 * CLIENT_PROPERTIES_KEYS collects 27 of them into one array.
 */
package com.talvazo.enterprise.config.spring.boot.util;

public class Constants {
    /**
     * The provider class has two spellings: a dotted property key here, and on the next line an
     * upper-case underscore name in the form environment variables use.
     */
    public final static String CONFIG_PROVIDER_CLASS = "server.bes.spring.boot.config-provider.class";
    public static final String CONFIG_PROVIDER_CLASS_ENV = "CONFIG_PROVIDER_CLASS";

    /**
     * Despite its name, the value is only "spring.cloud.", so a prefix match on it also accepts
     * every ZooKeeper key below.
     */
    public static final String NACOS_PREFIX = "spring.cloud.";
    public static final String NACOS_CONFIG_ADDR = "spring.cloud.nacos.config.server-addr";
    public static final String NACOS_CONFIG_NAMESPACE = "spring.cloud.nacos.config.namespace";
    public static final String NACOS_CONFIG_PREFIX = "spring.cloud.nacos.config.prefix";
    public static final String NACOS_CONFIG_FILE_EXTENSION = "spring.cloud.nacos.config.file-extension";
    public static final String NACOS_CONFIG_GROUP ="spring.cloud.nacos.config.group";
    public static final String NACOS_CONFIG_TIMEOUT ="spring.cloud.nacos.config.timeout";
    public static final String NACOS_CONFIG_USERNAME ="spring.cloud.nacos.config.username";
    public static final String NACOS_CONFIG_PASSWORD ="spring.cloud.nacos.config.password";
    public static final String SPRING_APPLICATION_NAME = "spring.application.name";
    public static final String SPRING_PROFILES_ACTIVE = "spring.profiles.active";

    public static final String ZOOKEEPER_PREFIX = "spring.cloud.zookeeper.";
    public static final String ZOOKEEPER_CONNECT_STRING = "spring.cloud.zookeeper.connect-string";
    public static final String ZOOKEEPER_NODE = "spring.cloud.zookeeper.node";
    public static final String ZOOKEEPER_TIMEOUT = "spring.cloud.zookeeper.timeout";
    public static final String ZOOKEEPER_FILE_EXTENSION = "spring.cloud.zookeeper.file-extension";
    /**
     * Both aliases equal what StringUtils.getCamelName returns for the hyphenated key tails. For
     * example, "file-extension" splits into "file" and "extension", which gives "fileExtension",
     * and "connect-string" gives "connectString".
     */
    public static final String FILE_EXTENSION_ALIAS = "fileExtension";
    public static final String CONNECT_STRING_ALIAS = "connectString";

    public static final String APOLLO_PREFIX = "apollo.";
    /**
     * Unlike the other Apollo keys, this one lacks the "apollo." prefix, so a prefix match on
     * APOLLO_PREFIX misses it.
     */
    public static final String APOLLO_APP_ID = "app.id";
	public static final String APOLLO_CLUSTER = "apollo.cluster";
    public static final String APOLLO_BES_NAMESPACE = "apollo.bes.namespace";
    public static final String APOLLO_ACCESS_SECRET = "apollo.access-key.secret";
    public static final String APOLLO_BOOTSTRAP_ENABLED = "apollo.bootstrap.enabled";
    public static final String APOLLO_BOOTSTRAP_NAMESPACES = "apollo.bootstrap.namespaces";
    public static final String APOLLO_BOOTSTRAP_EAGERLOAD_ENABLED = "apollo.bootstrap.eagerLoad.enabled";
    public static final String APOLLO_AUTOUPDATEINJECTEDSPRINGPROPERTIES = "apollo.autoUpdateInjectedSpringProperties";
    public static final String APOLLO_META = "apollo.meta";
    public static final String APOLLO_CACHEDIR = "apollo.cacheDir";

    /**
     * This is a namespace value rather than a property key, and it is not in
     * CLIENT_PROPERTIES_KEYS.
     */
    public static final String APOLLO_DEFAULT_NAMESPACE = "application";
    public static final String APOLLO_BES_AUTOUPDATE = "apollo.bes.autoUpdate";

    /**
     * The array holds the provider class, all eight Nacos keys, the application name and active
     * profiles, all four ZooKeeper keys, all eleven Apollo keys and FILE_EXTENSION_ALIAS. The
     * prefixes, CONFIG_PROVIDER_CLASS_ENV, APOLLO_DEFAULT_NAMESPACE and CONNECT_STRING_ALIAS are
     * not in it.
     */
    public static final String[] CLIENT_PROPERTIES_KEYS = {CONFIG_PROVIDER_CLASS,
            NACOS_CONFIG_ADDR,
            NACOS_CONFIG_NAMESPACE,
            NACOS_CONFIG_PREFIX,
            NACOS_CONFIG_FILE_EXTENSION,
            NACOS_CONFIG_GROUP,
            NACOS_CONFIG_TIMEOUT,
            NACOS_CONFIG_USERNAME,
            NACOS_CONFIG_PASSWORD,
            SPRING_APPLICATION_NAME,
            SPRING_PROFILES_ACTIVE,
            ZOOKEEPER_CONNECT_STRING,
            ZOOKEEPER_NODE,
            ZOOKEEPER_TIMEOUT,
            ZOOKEEPER_FILE_EXTENSION,
            APOLLO_BOOTSTRAP_ENABLED,
            APOLLO_BOOTSTRAP_NAMESPACES,
            APOLLO_BOOTSTRAP_EAGERLOAD_ENABLED,
            APOLLO_AUTOUPDATEINJECTEDSPRINGPROPERTIES,
            APOLLO_META,
            APOLLO_CLUSTER,
            APOLLO_APP_ID,
            APOLLO_ACCESS_SECRET,
            APOLLO_BES_NAMESPACE,
            APOLLO_BES_AUTOUPDATE,
            APOLLO_CACHEDIR,
            FILE_EXTENSION_ALIAS};

    /**
     * Extension tokens have no leading dot and fall into a properties-format group and a YAML
     * group; for example, "xml" belongs to the first and "yaml" to the second.
     */
    public final static String[] PROPERTIES_FILE_EXTENSIONS = {"properties", "xml"};
    public final static String[] YML_FILE_EXTENSIONS = {"yml", "yaml"};
}
