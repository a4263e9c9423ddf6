/*
 * Starts a Spring Boot application against an in-process Apollo mock server, with
 * ApolloConfigProvider set as the provider class and the application and bes namespaces loaded. It
 * first checks that a @Value field, a @ConfigurationProperties bean and BesProperties show the
 * served values. It then changes each value on the server and waits until all three show the new
 * one. After each test the static application context and the listed Apollo system properties are
 * cleared, so the next test does not inherit them.
 */
package com.talvazo.enterprise.config.spring.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ctrip.framework.apollo.mockserver.ApolloTestingServer;
import com.talvazo.enterprise.config.spring.boot.autoconfigure.ApolloConfigAutoConfiguration;
import com.talvazo.enterprise.config.spring.boot.util.ApplicationContextHolder;
import com.talvazo.enterprise.springboot.autoconfigure.BesProperties;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.autoconfigure.ConfigurationPropertiesRebinderAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

/**
 * Apollo as the remote configuration (mock server): the namespaces' properties are visible, and a change
 * refreshes @Value fields, rebinds @ConfigurationProperties beans and, for the bes namespace, reloads BesProperties.
 */
class ApolloConfigProviderTest {

    /**
     * These are the system properties that clear removes after each test, so values from one run
     * do not carry over.
     */
    private static final String[] APOLLO_SYSTEM_PROPERTIES = { "app.id", "apollo.cache-dir", "apollo.config-service" };

    @Configuration
    @ImportAutoConfiguration({ ConfigurationPropertiesRebinderAutoConfiguration.class, ApolloConfigAutoConfiguration.class })
    @EnableConfigurationProperties(Demo.class)
    static class App extends RemoteServers.App {
        @Component
        static class Greeter {
            /**
             * The default "none" lets the context start even if greeting is missing; in that case
             * the first assertion reports "none".
             */
            @Value("${greeting:none}")
            String greeting;
        }
    }

    @ConfigurationProperties("demo")
    static class Demo {
        private String color;

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }
    }

    @AfterEach
    void clear() {
        ApplicationContextHolder.setContext(null);
        for (String name : APOLLO_SYSTEM_PROPERTIES) {
            System.clearProperty(name);
        }
    }

    @Test
    void namespacesVisibleAndChangePublished(@TempDir Path cache) throws Exception {
        try (ApolloTestingServer apollo = new ApolloTestingServer()) {
            apollo.start();
            // The values are set before startup so that the first reads already see them.
            apollo.addOrModifyProperty("application", "greeting", "one");
            apollo.addOrModifyProperty("application", "demo.color", "red");
            apollo.addOrModifyProperty("bes", "server.bes.socket.processor-cache", "111");
            // Port 0 picks a free port. Both namespaces are loaded at bootstrap, and bes is named
            // as the BES namespace with auto update, so changes in it reload BesProperties.
            try (ConfigurableApplicationContext context = SpringApplication.run(App.class,
                    "--server.port=0", "--server.address=127.0.0.1", "--app.id=demo", "--apollo.cache-dir=" + cache,
                    "--server.bes.spring.boot.config-provider.class=com.talvazo.enterprise.config.spring.boot.provider.ApolloConfigProvider",
                    "--apollo.bootstrap.enabled=true", "--apollo.bootstrap.namespaces=application,bes",
                    "--apollo.bes.namespace=bes", "--apollo.bes.autoUpdate=true")) {
                App.Greeter greeter = context.getBean(App.Greeter.class);
                assertEquals("one", greeter.greeting);
                assertEquals("red", context.getBean(Demo.class).getColor());
                assertEquals(111, context.getBean(BesProperties.class).getBes().getSocket().getProcessorCache());

                apollo.addOrModifyProperty("application", "greeting", "two");
                apollo.addOrModifyProperty("application", "demo.color", "blue");
                apollo.addOrModifyProperty("bes", "server.bes.socket.processor-cache", "222");
                // Changes reach the application asynchronously, so each check waits through
                // NacosConfigProviderTest.await for the expected value instead of asserting at
                // once.
                NacosConfigProviderTest.await(() -> context.getBean(Demo.class).getColor(), "blue");
                NacosConfigProviderTest.await(() -> greeter.greeting, "two");
                // processor-cache is a number, so it is turned into text before being compared
                // with "222".
                NacosConfigProviderTest.await(
                        () -> String.valueOf(context.getBean(BesProperties.class).getBes().getSocket().getProcessorCache()), "222");
            }
        }
    }
}
