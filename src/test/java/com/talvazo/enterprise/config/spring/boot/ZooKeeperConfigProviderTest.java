package com.talvazo.enterprise.config.spring.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvazo.enterprise.config.spring.boot.util.ApplicationContextHolder;
import com.talvazo.enterprise.springboot.autoconfigure.BesProperties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * ZooKeeper as the remote configuration: the node's YAML text (node named without its leading slash) outranks
 * local settings at start, and a change of the node is applied.
 */
class ZooKeeperConfigProviderTest {

    @AfterEach
    void forgetContext() {
        ApplicationContextHolder.setContext(null);
    }

    @Test
    void nodeTextLoadedAtStartAndChangeApplied() throws Exception {
        RemoteServers.zkWrite("/config/zk-app", "greeting: one\nserver:\n  bes:\n    socket:\n      processor-cache: 111\n");
        try (ConfigurableApplicationContext context = SpringApplication.run(RemoteServers.App.class, "--greeting=local",
                "--server.port=0", "--server.address=127.0.0.1",
                "--server.bes.spring.boot.config-provider.class=com.talvazo.enterprise.config.spring.boot.provider.ZooKeeperConfigProvider",
                "--spring.cloud.zookeeper.connect-string=" + RemoteServers.zk().getConnectString(),
                "--spring.cloud.zookeeper.node=config/zk-app", "--spring.cloud.zookeeper.file-extension=yml")) {
            assertEquals("one", context.getEnvironment().getProperty("greeting"));
            assertEquals(111, context.getBean(BesProperties.class).getBes().getSocket().getProcessorCache());

            RemoteServers.zkWrite("/config/zk-app", "greeting: two\nserver.bes.socket.processor-cache: 222\n");
            NacosConfigProviderTest.await(() -> context.getEnvironment().getProperty("greeting"), "two");
            assertEquals(222, context.getBean(BesProperties.class).getBes().getSocket().getProcessorCache());
        }
    }
}
