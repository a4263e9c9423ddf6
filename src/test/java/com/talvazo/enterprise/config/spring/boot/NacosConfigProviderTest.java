/*
 * Starts a Spring Boot web application whose configuration provider is the Nacos provider, pointed
 * at the shared Nacos server from RemoteServers. It checks that the published text outranks the
 * command-line value and reaches the running connector. It then republishes the same data id,
 * polls the connector until the new processor cache shows, and checks the environment and a newly
 * bound BesProperties bean. The static await helper polls any supplier and is also used by the
 * ZooKeeper test.
 */
package com.talvazo.enterprise.config.spring.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.talvazo.enterprise.config.spring.boot.standin.NacosConfigServer;
import com.talvazo.enterprise.config.spring.boot.util.ApplicationContextHolder;
import com.talvazo.enterprise.springboot.autoconfigure.BesProperties;
import com.talvazo.enterprise.springboot.embedded.BesWebServer;

import java.util.function.Supplier;

import org.apache.catalina.connector.Connector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Nacos as the remote configuration (through the stand-in): the remote text outranks local settings at start,
 * and a remote change rebinds BesProperties and reaches the live connector.
 */
class NacosConfigProviderTest {

    /**
     * Passed with a leading "--" so Spring Boot reads it from the command-line arguments like the
     * other settings.
     */
    private static final String PROVIDER =
            "--server.bes.spring.boot.config-provider.class=com.talvazo.enterprise.config.spring.boot.provider.NacosConfigProvider";

    @AfterEach
    void forgetContext() {
        // Resets the static holder after each test, so the next test does not start with this
        // test's context, which the try-with-resources has closed by then.
        ApplicationContextHolder.setContext(null);
    }

    @Test
    void remoteWinsAtStartAndChangeReachesLiveConnector() throws Exception {
        NacosConfigServer nacos = RemoteServers.nacos();
        // Published under the same name given as spring.application.name below, and before start,
        // so the remote text is there when the environment is prepared.
        nacos.publish("reload", "DEFAULT_GROUP", "greeting=one\nserver.bes.socket.processor-cache=111\n");
        // The command line sets greeting=local, so reading "one" below shows the remote text wins;
        // port 0 lets the server take a free port.
        try (ConfigurableApplicationContext context = SpringApplication.run(RemoteServers.App.class, "--greeting=local",
                "--server.port=0", "--server.address=127.0.0.1", PROVIDER,
                "--spring.cloud.nacos.config.server-addr=" + nacos.getServerAddr(), "--spring.application.name=reload")) {
            // First connector of the embedded server's service; its socket.processorCache property
            // is the live value that server.bes.socket.processor-cache is expected to reach.
            Connector connector = ((BesWebServer) ((ServletWebServerApplicationContext) context).getWebServer())
                    .getBes().getService().findConnectors()[0];
            // Kept so a rebind can be told apart from an in-place change: the assertNotSame below
            // needs a new bean instance.
            BesProperties before = context.getBean(BesProperties.class);
            assertEquals("one", context.getEnvironment().getProperty("greeting"));
            assertEquals("111", String.valueOf(connector.getProperty("socket.processorCache")));

            // Published while the application runs; the change is applied asynchronously, so the
            // connector is polled instead of asserted at once.
            nacos.publish("reload", "DEFAULT_GROUP", "greeting=two\nserver.bes.socket.processor-cache=222\n");
            // Gives the change up to 100 polls of 100 ms, about 10 seconds.
            await(() -> String.valueOf(connector.getProperty("socket.processorCache")), "222");
            assertEquals("two", context.getEnvironment().getProperty("greeting"));
            BesProperties after = context.getBean(BesProperties.class);
            assertNotSame(before, after);
            assertEquals(222, after.getBes().getSocket().getProcessorCache());
        }
    }

    /**
     * Calls the supplier until it equals expected, sleeping 100 ms between tries and stopping
     * after 100 sleeps; a null result simply counts as not yet, since expected.equals(null) is
     * false. The last assertEquals reports the final value when it never matched.
     */
    static void await(Supplier<String> actual, String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !expected.equals(actual.get()); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, actual.get());
    }
}
