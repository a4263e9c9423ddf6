/*
 * Checks how LicenseCache turns its lifetime into milliseconds and how DurationUnit maps unit
 * letters. It also checks that a cache file older than the lifetime is deleted when it is looked
 * up.
 */
package com.talvazo.appserv.lic.client.handler.cache;

import com.talvazo.appserv.lic.client.handler.bean.License;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The lifetime of the cached server license: a bare number counts months of 30 days.
 */
class LicenseCacheTest {

    /**
     * One day is 86,400,000 ms, so the default 90 * DAY is three 30-day months.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @TempDir
    Path dir;

    @Test
    void defaultLifetimeIsThreeMonths() {
        assertThat(new LicenseCache(dir.toString(), "client").parseExpireTime()).isEqualTo(90 * DAY);
    }

    @Test
    void unitSymbolsAreCaseSensitive() {
        assertThat(DurationUnit.fromSymbol('M').millis).isEqualTo(30 * DAY);
        assertThat(DurationUnit.fromSymbol('m').millis).isEqualTo(60_000L);
        assertThatThrownBy(() -> DurationUnit.fromSymbol('D')).isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("M, d, h, m");
    }

    @Test
    void anExpiredCacheIsDeletedAndNotUsed() {
        LicenseCache cache = new LicenseCache(dir.toString(), "client");
        cache.save(new License());
        File file = dir.resolve(".bes.lic.cache").toFile();
        assertThat(file).exists();
        // Backdating the file by 91 days puts it one day past the 90-day lifetime, so find returns
        // null and deletes the file.
        assertThat(file.setLastModified(System.currentTimeMillis() - 91 * DAY)).isTrue();
        assertThat(cache.find(null)).isNull();
        assertThat(file).doesNotExist();
    }
}
