/*
 * Reads ZooKeeper connection settings from spring.cloud.zookeeper.* client properties and two
 * environment variables, then loads configuration text from a single node through a ZKConfig
 * helper. The constructor validates the connect string and node path, normalizes the path and
 * session timeout, and then connects. getConfigText reads the node at the stored path. Connection
 * errors are only logged, so they surface later when getConfigText wraps the read failure in
 * ConfigProviderException.
 */
package com.talvazo.enterprise.config.spring.boot.provider;

import com.talvazo.enterprise.config.spring.boot.exception.ConfigProviderException;
import com.talvazo.enterprise.config.spring.boot.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Config provider that loads the configuration text from a ZooKeeper node.
 */
public class ZooKeeperConfigProvider implements ConfigProvider {
    private static final Logger logger = Logger.getLogger(ZooKeeperConfigProvider.class.getName());
    private static final String ZK_SERVER_CONNECT_STRING = "ZK_SERVER_CONNECT_STRING";
    private static final String ZK_CONFIG_NODE = "ZK_CONFIG_NODE";

    private ZKConfig zookeeperConfig;
    /**
     * Short-named settings such as connectString, node, timeout and fileExtension, taken from
     * client properties and then from the environment.
     */
    private Map<String, String> properties;

    private final String zkConnectString;
    private String zkDataPath;
    /**
     * Session timeout in milliseconds, 30 seconds unless a valid timeout property replaces it.
     */
    private int zkSessionTimeout = 30 * 1000;

    public ZooKeeperConfigProvider(ConfigProviderFactory providerFactory)
            throws ConfigProviderException {
            HashMap<String, String> clientProperties = providerFactory.getClientProperties();

            if (clientProperties != null) {
                this.properties = new HashMap<String, String>();
                for (Map.Entry<String, String> entry : clientProperties.entrySet()) {
                    String key = entry.getKey();
                    if (key.startsWith("spring.cloud.zookeeper.")) {
                        String lastName = StringUtils.getLastName(key, ".");
                        // Keeps only the camel-cased last dot segment of the key, dropping the
                        // rest of the prefix.
                        properties.put(StringUtils.getCamelName(lastName), entry.getValue());
                    }
                }
            }

            // Checks whether environment variables are set
            loadPropertiesFromEnv();

            // Read after the environment override, so ZK_SERVER_CONNECT_STRING and ZK_CONFIG_NODE
            // take precedence over client properties.
            zkConnectString = properties.get("connectString");
            zkDataPath = properties.get("node");
            // confirm the correctness of the configuration
            if (StringUtils.isEmpty(zkConnectString) || StringUtils.isEmpty(zkDataPath)) {
                throw new ConfigProviderException("Failure to configure zookeeper client!");
            }

            // Forces an absolute path: node app/config becomes /app/config.
            if (!zkDataPath.startsWith("/")) {
                zkDataPath = "/" + zkDataPath;
            }

            String sessionTimeoutVal = properties.get("timeout");
            if(sessionTimeoutVal != null){
                try{
                    int sessionTimeout = Integer.parseInt(sessionTimeoutVal);
                    if (sessionTimeout > 0) {
                        // The property is in seconds, so 10 becomes 10000 ms; zero, negative or
                        // non-numeric values keep the 30000 ms default.
                        zkSessionTimeout = sessionTimeout * 1000;
                    }
                }catch (NumberFormatException e){
                    //ignore
                }
            }

            zookeeperConfig = new ZKConfig();
            try{
                // A failure to connect is only logged, so the constructor still returns, and a
                // later getConfigText wraps the resulting error.
                zookeeperConfig.connectZookeeper(zkConnectString, zkSessionTimeout);
                zookeeperConfig.setPath(zkDataPath);
                zookeeperConfig.setTimeout(zkSessionTimeout);
                zookeeperConfig.setFileExtension(getFileExtension());
            }catch(Throwable e){
                logger.log(Level.SEVERE, "Failed to initialize zookeeper config!", e);
            }
    }

    private void loadPropertiesFromEnv() {
        // Checks whether environment variables are set
        if (System.getenv(ZK_SERVER_CONNECT_STRING) != null) {
            properties.put("connectString", System.getenv(ZK_SERVER_CONNECT_STRING));
        }
        if (System.getenv(ZK_CONFIG_NODE) != null) {
            properties.put("node", System.getenv(ZK_CONFIG_NODE));
        }
    }

    @Override
    public String getFileExtension() {
        // Returns null when no fileExtension property was given, and the constructor hands this
        // same value to ZKConfig.
        return this.properties.get("fileExtension");
    }

    @Override
    public String getIdentifier() {
        return "zookeeper://" + this.zkConnectString;
    }

    @Override
    public String getConfigText() throws ConfigProviderException {
        try {
            return this.zookeeperConfig.getData(this.zkDataPath);
        } catch (Throwable ex) {
            throw new ConfigProviderException("Failure to load config content from: " + this.getIdentifier() + "!", ex);
        }
    }
}
