/*
 * Builds a BesWebServerFactoryCustomizer over a MockEnvironment and a fresh BesProperties that
 * each test mutates. The fallback rules are checked by calling the customizer's private
 * no-argument determine* methods by name through ReflectionTestUtils, so renaming those methods
 * breaks these tests. evictionInterval instead runs the full customize path into a real factory.
 * It copies the JDBC resource into a NamingResourcesImpl and reads back the stored property.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvazo.enterprise.springboot.embedded.BesServletWebServerFactory;

import java.time.Duration;

import org.apache.catalina.deploy.NamingResourcesImpl;
import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.unit.DataSize;

/**
 * The rules the server.bes.* customizer rests on: the new thread and header keys win over the legacy ones when
 * set, and a JDBC resource without an eviction interval gets one from its idle and leak timeouts.
 */
class BesWebServerFactoryCustomizerTest {

    /**
     * JUnit's default per-method lifecycle gives each test its own properties and customizer.
     */
    private final BesProperties properties = new BesProperties();

    private final BesWebServerFactoryCustomizer customizer = new BesWebServerFactoryCustomizer(new MockEnvironment(),
            properties);

    /**
     * Invokes the no-argument method named by rule on the customizer, private ones included.
     */
    private Object determine(String rule) {
        return ReflectionTestUtils.invokeMethod(customizer, rule);
    }

    @Test
    void threadKeysFallBackToLegacyKeys() {
        BesProperties.Bes bes = properties.getBes();
        // Only the legacy keys are set at first, so the determine methods fall back to them.
        bes.setMaxThreads(50);
        bes.setMinSpareThreads(5);
        bes.setMaxQueueSize(500);
        assertEquals(50, determine("determineMaxThreads"));
        assertEquals(5, determine("determineMinSpareThreads"));
        assertEquals(500, determine("determineMaxQueueSize"));
        // Once the threads.* keys are set they win, for example 70 over the legacy 50.
        bes.getThreads().setMax(70);
        bes.getThreads().setMinSpare(7);
        bes.getThreads().setMaxQueueCapacity(700);
        assertEquals(70, determine("determineMaxThreads"));
        assertEquals(7, determine("determineMinSpareThreads"));
        assertEquals(700, determine("determineMaxQueueSize"));
    }

    @Test
    void headerSizesAndTimeoutFallBack() {
        BesProperties.Bes bes = properties.getBes();
        // Only the top-level timeout is set, so the bes timeout falls back to 3 s and the response
        // header size to its 8 KB default.
        properties.setConnectionTimeout(Duration.ofSeconds(3));
        assertEquals(DataSize.ofKilobytes(8), determine("determineMaxHttpResponseHeaderSize"));
        assertEquals(Duration.ofSeconds(3), determine("determineConnectionTimeout"));
        // The bes-level values win, but the request header size is still 8 KB because only the
        // response size was set.
        bes.setMaxHttpResponseHeaderSize(DataSize.ofKilobytes(12));
        bes.setConnectionTimeout(Duration.ofSeconds(4));
        assertEquals(DataSize.ofKilobytes(12), determine("determineMaxHttpResponseHeaderSize"));
        assertEquals(DataSize.ofKilobytes(8), determine("determineMaxHttpRequestHeaderSize"));
        assertEquals(Duration.ofSeconds(4), determine("determineConnectionTimeout"));
        // max-http-header-size applies to both directions and overrides the 12 KB response size
        // set above.
        bes.setMaxHttpHeaderSize(DataSize.ofKilobytes(16));
        assertEquals(DataSize.ofKilobytes(16), determine("determineMaxHttpResponseHeaderSize"));
        assertEquals(DataSize.ofKilobytes(16), determine("determineMaxHttpRequestHeaderSize"));
    }

    @Test
    void evictionIntervalDerivedFromTimeouts() {
        // The cases fit this rule: one third of the smaller non-zero timeout (30 to 10 s, min(90,
        // 60)=60 to 20 s), capped at 60 s (300 would give 100 s), 60 s when both are 0, and an
        // explicit value as given.
        assertEquals("10000", evictionInterval(30, 0, null));
        assertEquals("20000", evictionInterval(90, 60, null));
        assertEquals("60000", evictionInterval(300, 0, null));
        assertEquals("60000", evictionInterval(0, 0, null));
        assertEquals("1234", evictionInterval(30, 0, 1234));
    }

    private String evictionInterval(int idleTimeout, int leakTimeout, Integer explicit) {
        // A new resource per call replaces the previous one on the shared properties, so the calls
        // do not affect each other.
        BesJdbcResource jdbc = new BesJdbcResource();
        jdbc.setName("jdbc/rule");
        jdbc.setIdleTimeout(idleTimeout);
        jdbc.setConnectionLeakTimeoutInSeconds(leakTimeout);
        jdbc.setTimeBetweenEvictionRunsMillis(explicit);
        properties.getBes().setJdbc(jdbc);
        BesServletWebServerFactory factory = new BesServletWebServerFactory();
        // customize copies the properties into the factory; customizeJdbcResource then writes the
        // resource into the naming store.
        customizer.customize(factory);
        NamingResourcesImpl naming = new NamingResourcesImpl();
        factory.customizeJdbcResource(naming);
        // The interval is stored as a String property on the resource, so a derived value is
        // compared as text.
        return (String) naming.findResource("jdbc/rule").getProperty("timeBetweenEvictionRunsMillis");
    }
}
