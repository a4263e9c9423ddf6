package com.talvazo.enterprise.config.spring.boot;

import com.talvazo.enterprise.config.spring.boot.standin.NacosConfigServer;
import com.talvazo.enterprise.springboot.autoconfigure.BesServletWebServerFactoryConfiguration;
import com.talvazo.enterprise.springboot.autoconfigure.BesWebServerFactoryCustomizerAutoConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;

/**
 * One Nacos stand-in and one ZooKeeper server on 127.0.0.1 for the test JVM: the providers' clients are never
 * closed by the program and keep watching them until the JVM ends.
 */
final class RemoteServers {

    private static NacosConfigServer nacos;
    private static TestingServer zk;
    private static CuratorFramework zkClient;

    private RemoteServers() {
    }

    /**
     * A web application on the server, with the server's auto-configurations.
     */
    @SpringBootConfiguration
    @ImportAutoConfiguration({ BesServletWebServerFactoryConfiguration.class, ServletWebServerFactoryAutoConfiguration.class,
            BesWebServerFactoryCustomizerAutoConfiguration.class })
    public static class App {
    }

    static synchronized NacosConfigServer nacos() throws Exception {
        if (nacos == null) {
            nacos = new NacosConfigServer(0);
        }
        return nacos;
    }

    static synchronized TestingServer zk() throws Exception {
        if (zk == null) {
            zk = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
                    Map.of("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
            zkClient = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100));
            zkClient.start();
        }
        return zk;
    }

    /**
     * Creates or overwrites a node of the shared server.
     */
    static void zkWrite(String path, String text) throws Exception {
        zk();
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        if (zkClient.checkExists().forPath(path) == null) {
            zkClient.create().creatingParentsIfNeeded().forPath(path, data);
        } else {
            zkClient.setData().forPath(path, data);
        }
    }
}
