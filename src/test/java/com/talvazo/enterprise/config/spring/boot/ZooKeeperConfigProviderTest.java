/*
 * Starts the Spring Boot web application with the ZooKeeper provider pointed at node config/zk-app
 * on the shared server, whose YAML declares one JDBC resource under server.bes.jdbcx. It checks
 * that the remote greeting beats the command line and that jdbc/one is among the server's global
 * naming resources. It then rewrites the node with flat indexed keys for jdbc/two and polls
 * through NacosConfigProviderTest.await until that resource appears with its new url. After that
 * it checks the environment, the rebound BesProperties, that jdbc/one is gone and that jdbc/two
 * can be looked up as a DataSource.
 */
package com.talvazo.enterprise.config.spring.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talvazo.enterprise.config.spring.boot.util.ApplicationContextHolder;
import com.talvazo.enterprise.springboot.autoconfigure.BesProperties;
import com.talvazo.enterprise.springboot.embedded.BesWebServer;

import javax.sql.DataSource;

import org.apache.catalina.Server;
import org.apache.tomcat.util.descriptor.web.ContextResource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * ZooKeeper as the remote configuration: the node's YAML text (node named without its leading slash) outranks
 * local settings at start, and a change of the node is applied: its JDBC resource replaces the old one in the
 * server's global naming.
 */
class ZooKeeperConfigProviderTest {

    @AfterEach
    void forgetContext() {
        // Clears the static holder after each test, as the Nacos test does.
        ApplicationContextHolder.setContext(null);
    }

    @Test
    void nodeTextLoadedAtStartAndChangeApplied() throws Exception {
        // Written through Curator with a leading slash; the application is given the same node
        // without it.
        RemoteServers.zkWrite("/config/zk-app", "greeting: one\nserver:\n  bes:\n    jdbcx:\n"
                + "      - name: jdbc/one\n        url: jdbc:h2:mem:one\n        driver-class-name: org.h2.Driver\n");
        // file-extension yml, lower case, makes the provider read the node as YAML.
        try (ConfigurableApplicationContext context = SpringApplication.run(RemoteServers.App.class, "--greeting=local",
                "--server.port=0", "--server.address=127.0.0.1",
                "--server.bes.spring.boot.config-provider.class=com.talvazo.enterprise.config.spring.boot.provider.ZooKeeperConfigProvider",
                "--spring.cloud.zookeeper.connect-string=" + RemoteServers.zk().getConnectString(),
                "--spring.cloud.zookeeper.node=config/zk-app", "--spring.cloud.zookeeper.file-extension=yml")) {
            assertEquals("one", context.getEnvironment().getProperty("greeting"));
            // Catalina Server of the embedded web server; its global naming resources hold the
            // JDBC resources built from server.bes.jdbcx.
            Server server = ((BesWebServer) ((ServletWebServerApplicationContext) context).getWebServer()).getBes().getServer();
            assertNotNull(server.getGlobalNamingResources().findResource("jdbc/one"));

            // Uses dotted keys with an index instead of a nested YAML list; both forms flatten to
            // the same server.bes.jdbcx[0].* property names.
            RemoteServers.zkWrite("/config/zk-app", "greeting: two\nserver.bes.jdbcx[0].name: jdbc/two\n"
                    + "server.bes.jdbcx[0].url: jdbc:h2:mem:two\nserver.bes.jdbcx[0].driver-class-name: org.h2.Driver\n");
            // Returns null until jdbc/two exists, so await keeps polling instead of failing on a
            // missing resource.
            NacosConfigProviderTest.await(() -> {
                ContextResource resource = server.getGlobalNamingResources().findResource("jdbc/two");
                return resource == null ? null : String.valueOf(resource.getProperty("url"));
            }, "jdbc:h2:mem:two");
            assertEquals("two", context.getEnvironment().getProperty("greeting"));
            assertEquals("jdbc/two", context.getBean(BesProperties.class).getBes().getJdbcx().get(0).getName());
            // The new list replaces the old one, so jdbc/one is no longer declared next to
            // jdbc/two.
            assertNull(server.getGlobalNamingResources().findResource("jdbc/one"));
            // The lookup through the naming context shows the resource is bound as a DataSource
            // object, not only declared.
            assertInstanceOf(DataSource.class, server.getGlobalNamingContext().lookup("jdbc/two"));
        }
    }
}
