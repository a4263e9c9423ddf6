package com.talvazo.enterprise.config.spring.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvazo.enterprise.config.spring.boot.standin.NacosConfigServer;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.context.ConfigurableApplicationContext;

class NacosConfigProviderTest {

    @SpringBootConfiguration
    public static class App {
    }

    @Test
    void remoteWinsAtStart() throws Exception {
        NacosConfigServer nacos = RemoteServers.nacos();
        {
            nacos.publish("demo.properties", "DEFAULT_GROUP", "greeting=remote\n");
            try (ConfigurableApplicationContext context = SpringApplication.run(App.class,
                    "--spring.main.web-application-type=none", "--greeting=local",
                    "--server.bes.spring.boot.config-provider.class=com.talvazo.enterprise.config.spring.boot.provider.NacosConfigProvider",
                    "--spring.cloud.nacos.config.server-addr=" + nacos.getServerAddr(),
                    "--spring.application.name=demo", "--spring.cloud.nacos.config.file-extension=properties",
                    "--spring.cloud.nacos.config.timeout=3000")) {
                assertEquals("remote", context.getEnvironment().getProperty("greeting"));
            }
        }
    }
}
