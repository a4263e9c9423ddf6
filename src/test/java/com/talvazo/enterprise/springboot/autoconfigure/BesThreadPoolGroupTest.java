package com.talvazo.enterprise.springboot.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvazo.enterprise.common.request.dispatcher.RequestDispatcher;
import com.talvazo.enterprise.common.request.dispatcher.RequestDispatcherRegistry;
import com.talvazo.enterprise.common.request.dispatcher.config.RequestAllowRuleConfig;
import com.talvazo.enterprise.springboot.embedded.BesWebServer;
import com.talvazo.enterprise.webtier.connector.Connector;
import com.talvazo.enterprise.webtier.core.task.ThreadPoolGroupExecutor;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;

/**
 * A listener's thread-pool group serves its requests on the group's pools; request-allow rules are registered.
 * The second group names no listener and is left aside.
 */
@SpringBootTest(classes = BesTuningApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "server.address=127.0.0.1", "server.bes.thread-pool[0].name=vip",
        "server.bes.thread-pool[0].max-threads=4", "server.bes.thread-pool[0].min-spare-threads=2",
        "server.bes.thread-pool-groups[0].name=grp",
        "server.bes.thread-pool-groups[0].listener-name=http-listener-1",
        "server.bes.thread-pool-groups[0].thread-pool-ref[0].executor=vip",
        "server.bes.thread-pool-groups[0].thread-pool-ref[0].priority=1",
        "server.bes.thread-pool-groups[0].thread-pool-ref[1].executor=http-thread-pool",
        "server.bes.thread-pool-groups[0].thread-pool-ref[1].priority=2", "server.bes.thread-pool-groups[1].name=spare",
        "server.bes.thread-pool-groups[1].thread-pool-ref[0].executor=vip",
        "server.bes.request-dispatcher.request-allow-rule-group[0].url-pattern=/api/*",
        "server.bes.request-dispatcher.request-allow-rule-group[0].priority=1",
        "server.bes.request-dispatcher.request-allow-rule-group[0].request-timeout=3000",
        "server.bes.request-dispatcher.request-allow-rule-group[1].url-pattern=/off/*",
        "server.bes.request-dispatcher.request-allow-rule-group[1].enabled=false" })
class BesThreadPoolGroupTest {

    @Autowired
    private ServletWebServerApplicationContext context;

    @Autowired
    private TestRestTemplate rest;

    @Test
    void requestsRunOnTheGroupPools() {
        // Connectors are keyed by listener name, and http-listener-1 is the one grp names.
        Connector connector = ((BesWebServer) context.getWebServer()).getBes().getConnectorMap().get("http-listener-1");
        ThreadPoolGroupExecutor group = assertInstanceOf(ThreadPoolGroupExecutor.class,
                connector.getProtocolHandler().getExecutor());
        // Two work executors, one for each thread-pool-ref of grp.
        assertEquals(2, group.getWorkExecutors().size());
        String thread = rest.getForObject("/thread", String.class);
        // The name is expected to start with the group name, the pool name and p plus its
        // priority, so the priority-1 pool vip is the one serving.
        assertTrue(thread.startsWith("grp-vip-p1-"), thread);
    }

    @Test
    void requestAllowRulesRegistered() {
        // The registry is static, so this dispatcher is shared by everything in the JVM that looks
        // up the same name.
        RequestDispatcher dispatcher = RequestDispatcherRegistry.get("global-request-dispatcher");
        assertEquals(1, dispatcher.getRules().size());
        RequestAllowRuleConfig rule = dispatcher.getRules().get(0);
        assertEquals("/api/*", rule.getUrlPattern());
        // The priority is kept as a String.
        assertEquals("1", rule.getPriority());
        assertEquals(3000, rule.getRequestTimeout());
        // 10240 is not set in the properties, so it comes from the dispatcher's default config.
        assertEquals(10240, dispatcher.getConfig().getCacheSize());
    }
}
