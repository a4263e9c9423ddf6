package com.talvazo.enterprise.appserver.common.util;

/**
 * Names of the server layout: root-directory system properties, the configuration file and the
 * logging switches.
 */
public class ServerLayoutConstants {

    public static final String INSTALL_ROOT_PROPERTY = "com.talvazo.installRoot";

    public static final String INSTANCE_ROOT_PROPERTY = "com.talvazo.instanceRoot";

    public static final String CONFIG_DIR = "conf";

    public static final String CONFIG_FILENAME = "server.config";

    public static final String LOGGING_VERBOSE_PROP = "com.talvazo.enterprise.log.verbose";

    public static final String LOGGING_NOT_REDIRECT_PROP = "com.talvazo.enterprise.log.notRedirectOutAndErr";
}
