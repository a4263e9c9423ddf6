package com.talvazo.enterprise.config.spring.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.context.ConfigurableApplicationContext;

class ZooKeeperConfigProviderTest {

    @SpringBootConfiguration
    public static class App {
    }

    @Test
    void nodeTextLoadedAtStart() throws Exception {
        RemoteServers.zkWrite("/config/zk-start", "greeting: remote\n");
        try (ConfigurableApplicationContext context = SpringApplication.run(App.class,
                "--spring.main.web-application-type=none", "--greeting=local",
                "--server.bes.spring.boot.config-provider.class=com.talvazo.enterprise.config.spring.boot.provider.ZooKeeperConfigProvider",
                "--spring.cloud.zookeeper.connect-string=" + RemoteServers.zk().getConnectString(),
                "--spring.cloud.zookeeper.node=config/zk-start", "--spring.cloud.zookeeper.file-extension=yml")) {
            assertEquals("remote", context.getEnvironment().getProperty("greeting"));
        }
    }
}
