package com.talvazo.enterprise.springboot.autoconfigure;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.boot.web.server.Http2;
import org.springframework.boot.web.server.Ssl;

/**
 * {@code server.bes.https.*}: the HTTPS of the application's listener, with the keys of Boot's
 * {@code server.ssl.*} ({@code key-store}, {@code key-alias}, {@code protocol}, ...), and whether it
 * speaks HTTP/2.
 */
@ConfigurationProperties(prefix = "server.bes.https")
public class BesHttpsProperties extends Ssl {

    @NestedConfigurationProperty
    private final Http2 http2 = new Http2();

    public Http2 getHttp2() {
        return this.http2;
    }
}
