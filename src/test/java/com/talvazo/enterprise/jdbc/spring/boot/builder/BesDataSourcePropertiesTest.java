/*
 * Checks the eviction settings that BesDataSourceProperties works out in afterPropertiesSet from a
 * pool of ten, an idle timeout and a leak timeout, read back as strings through asProperties. One
 * helper builds and derives a set of properties, and two tests assert the derived eviction
 * interval and tests per run for several inputs.
 */
package com.talvazo.enterprise.jdbc.spring.boot.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class BesDataSourcePropertiesTest {

    /**
     * The pool size is set first so every derived value sees a pool of 10, numTests and interval
     * are set only when non-null so the null cases exercise the defaults, and afterPropertiesSet
     * runs before asProperties is read.
     */
    private static Properties derived(int idle, int leak, Integer numTests, Long interval) throws Exception {
        BesDataSourceProperties properties = new BesDataSourceProperties();
        properties.setMaxPoolSize(10);
        properties.setIdleTimeout(idle);
        properties.setConnectionLeakTimeoutInSeconds(leak);
        if (numTests != null) {
            properties.setNumTestsPerEvictionRun(numTests);
        }
        if (interval != null) {
            properties.setTimeBetweenEvictionRunsMillis(interval);
        }
        properties.afterPropertiesSet();
        return properties.asProperties();
    }

    @Test
    void evictionIntervalIsAThirdOfTheShorterTimeoutWithinTheLimit() throws Exception {
        // Idle 90 s and leak 30 s: the shorter is 30 s, a third of it is 10 s, so 10000 ms.
        assertEquals("10000", derived(90, 30, null, null).getProperty("timeBetweenEvictionRunsMillis"));
        // A leak timeout of 0 takes no part, so a third of the 90 s idle timeout gives 30000.
        assertEquals("30000", derived(90, 0, null, null).getProperty("timeBetweenEvictionRunsMillis"));
        // A third of 600 s is 200 s, above the limit, so the interval is held at 60000.
        assertEquals("60000", derived(600, 0, null, null).getProperty("timeBetweenEvictionRunsMillis"));
        // With both timeouts 0 the interval falls back to 60000.
        assertEquals("60000", derived(0, 0, null, null).getProperty("timeBetweenEvictionRunsMillis"));
        // An interval set explicitly is kept unchanged.
        assertEquals("5000", derived(90, 30, null, 5000L).getProperty("timeBetweenEvictionRunsMillis"));
    }

    @Test
    void negativeTestsPerRunTestAFractionOfThePool() throws Exception {
        // With a pool of 10, -3 is expected to give 4, which matches ten divided by three rounded
        // up.
        assertEquals("4", derived(300, 0, -3, null).getProperty("numTestsPerEvictionRun"));
        assertEquals("2", derived(300, 0, 2, null).getProperty("numTestsPerEvictionRun"));
        // Left unset, each eviction run tests the whole pool of 10.
        assertEquals("10", derived(300, 0, null, null).getProperty("numTestsPerEvictionRun"));
    }
}
