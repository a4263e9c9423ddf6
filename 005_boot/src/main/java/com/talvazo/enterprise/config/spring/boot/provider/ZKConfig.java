package com.talvazo.enterprise.config.spring.boot.provider;

import com.talvazo.enterprise.config.spring.boot.event.ConfigChangeEvent;
import com.talvazo.enterprise.config.spring.boot.util.ApplicationContextHolder;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Reads the configuration text from a ZooKeeper node and watches the node: each later change of its
 * data is published as a ConfigChangeEvent to the application context.
 */
public class ZKConfig {
    private static final Logger logger = Logger.getLogger(ZKConfig.class.getName());

    private CuratorFramework client;
    private CuratorCache cache;
    private String path;
    private int timeout;
    private String fileExtension;

    public void connectZookeeper(String connectString, int sessionTimeoutMs) {
        client = CuratorFrameworkFactory.newClient(connectString, sessionTimeoutMs,
                sessionTimeoutMs, new ExponentialBackoffRetry(1000, 3));
        client.start();
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    /**
     * Waits up to the timeout for the connection, reads the node as UTF-8 text and starts watching it.
     */
    public String getData(String path) throws Exception {
        if (!client.blockUntilConnected(timeout, TimeUnit.MILLISECONDS)) {
            throw new IllegalStateException("Timed out connecting to zookeeper");
        }
        String text = new String(client.getData().forPath(path), StandardCharsets.UTF_8);
        if (cache == null) {
            watch(path);
        }
        return text;
    }

    private void watch(String path) {
        cache = CuratorCache.build(client, path, CuratorCache.Options.SINGLE_NODE_CACHE);
        cache.listenable().addListener(CuratorCacheListener.builder()
                .forCreatesAndChanges((oldNode, node) -> publish(node))
                .afterInitialized().build());
        cache.start();
    }

    private void publish(ChildData node) {
        String text = node.getData() == null ? "" : new String(node.getData(), StandardCharsets.UTF_8);
        logger.info("The updated configuration of zookeeper node " + node.getPath() + " is: " + text);
        ConfigurableApplicationContext context = ApplicationContextHolder.getContext();
        if (context != null) {
            // Without an extension the text is parsed as properties, as it was at start.
            context.publishEvent(new ConfigChangeEvent(this, text, fileExtension == null ? "properties" : fileExtension));
        }
    }
}
