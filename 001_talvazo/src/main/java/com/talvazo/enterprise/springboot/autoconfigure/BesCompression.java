/*
 * Stores the response compression settings: off by default, eight text and script MIME types, no
 * excluded user agents, and a 2 KB threshold that is read back as a plain byte count.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import org.springframework.util.unit.DataSize;

/**
 * HTTP response compression of the BES connectors ({@code server.compression.*}).
 */
public class BesCompression {

    private boolean enabled = false;

    /**
     * Setting the key replaces all eight types rather than adding to them.
     */
    private String[] mimeTypes = new String[] { "text/html", "text/xml", "text/plain", "text/css", "text/javascript",
            "application/javascript", "application/json", "application/xml" };

    /**
     * Null, not an empty array, when no agents are excluded.
     */
    private String[] excludedUserAgents = null;

    /** Smallest response compressed; a bare number is bytes, as for Spring Boot's key. */
    private DataSize minResponseSize = DataSize.ofKilobytes(2);

    public boolean getEnabled() {
        return enabled;
    }

    /** The threshold in bytes. */
    public int getMinResponseSize() {
        // The default 2 KB gives 2 × 1024 = 2048; the long byte count is cast to int, so only
        // sizes up to Integer.MAX_VALUE bytes come back unchanged.
        return (int) minResponseSize.toBytes();
    }

    public String[] getMimeTypes() {
        return this.mimeTypes;
    }

    public void setMimeTypes(String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String[] getExcludedUserAgents() {
        return this.excludedUserAgents;
    }

    public void setExcludedUserAgents(String[] excludedUserAgents) {
        this.excludedUserAgents = excludedUserAgents;
    }

    public void setMinResponseSize(DataSize minResponseSize) {
        this.minResponseSize = minResponseSize;
    }
}
