/*
 * Starts BesTuningApp with spring.threads.virtual.enabled on a local random port, and skips the
 * test on JREs before 21. It then asks /thread which thread served the request. The name is
 * expected to start with "bes-handler-", the prefix these tests take as the sign of a
 * virtual-thread handler.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledForJreRange;
import org.junit.jupiter.api.condition.JRE;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * With spring.threads.virtual.enabled on Java 21 and later, requests run on virtual threads.
 */
@EnabledForJreRange(min = JRE.JAVA_21)
@SpringBootTest(classes = BesTuningApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = { "server.address=127.0.0.1", "spring.threads.virtual.enabled=true" })
class BesVirtualThreadsTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void requestsRunOnVirtualThreads() {
        String thread = rest.getForObject("/thread", String.class);
        assertTrue(thread.startsWith("bes-handler-"), thread);
    }
}
