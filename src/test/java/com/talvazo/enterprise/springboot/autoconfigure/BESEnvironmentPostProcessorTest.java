/*
 * Starts a non-web SpringApplication over an empty configuration class and checks both the
 * Environment it leaves and the JVM system properties it sets. Values in bes.properties must rank
 * below command-line arguments. A server.bes.system.properties list given as an argument must be
 * split into system properties. clear() runs after each test because system properties outlive the
 * application context and would leak into the next test.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * bes.properties (src/test/resources) and server.bes.system.properties, through a started application.
 */
class BESEnvironmentPostProcessorTest {

    /**
     * javax.management.builder.initial is cleared too, so a value set during a run does not reach
     * later tests.
     */
    private static final String[] KEYS = {"bes.example.a", "bes.example.b", "bes.example.c", "bes.example.d",
            "server.bes.system.properties", "javax.management.builder.initial"};

    @AfterEach
    void clear() {
        for (String key : KEYS) {
            System.clearProperty(key);
        }
    }

    /**
     * The context is closed by try-with-resources before the method returns, and callers read the
     * returned Environment after that.
     */
    private static Environment run(String... args) {
        SpringApplication application = new SpringApplication(Empty.class);
        application.setWebApplicationType(org.springframework.boot.WebApplicationType.NONE);
        try (ConfigurableApplicationContext context = application.run(args)) {
            return context.getEnvironment();
        }
    }

    @Test
    void besPropertiesIsLowestAndSystemPropertyListIsApplied() {
        System.setProperty("bes.example.d", "kept");
        // The list mixes '|' and ',' separators and a space around '|'. The assertions expect a=1
        // trimmed, b to keep everything after its first '=', c with no value left unset, and d
        // already set and not overwritten.
        Environment environment = run("--bes.example.override=from args",
                "--server.bes.system.properties=bes.example.a=1 | bes.example.b=jdbc:h2:mem:x?a=b,bes.example.c"
                        + ",bes.example.d=replaced");
        // bes.example.greeting is set nowhere but bes.properties, while override is also given as
        // an argument, and the argument wins.
        assertEquals("from bes.properties", environment.getProperty("bes.example.greeting"));
        assertEquals("from args", environment.getProperty("bes.example.override"));
        assertEquals("1", System.getProperty("bes.example.a"));
        assertEquals("jdbc:h2:mem:x?a=b", System.getProperty("bes.example.b"));
        assertNull(System.getProperty("bes.example.c"));
        assertEquals("kept", System.getProperty("bes.example.d"));
    }

    @Test
    void listGivenAsSystemPropertyIsSkipped() {
        // The same list given only as a system property, not as an argument, is expected to set
        // nothing.
        System.setProperty("server.bes.system.properties", "bes.example.a=1");
        run();
        assertNull(System.getProperty("bes.example.a"));
    }

    @Configuration(proxyBeanMethods = false)
    static class Empty {
    }
}
