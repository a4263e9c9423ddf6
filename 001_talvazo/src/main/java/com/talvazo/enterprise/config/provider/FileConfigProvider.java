/*
 * Reads the whole configuration file as UTF-8 on each getConfigText call, taking its location from
 * the provider properties given at construction.
 */
package com.talvazo.enterprise.config.provider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Reads the configuration from the file named by the FILE_URI entry (a path or a file: URI).
 */
public class FileConfigProvider implements ConfigProvider {

    public static final String FILE_URI = PROVIDER_PREFIX + "file.uri";

    private final String fileUri;

    public FileConfigProvider(Map<String, String> properties) {
        // A missing entry leaves fileUri null, and the error only shows when getConfigText runs.
        this.fileUri = properties.get(FILE_URI);
    }

    @Override
    public String getIdentifier() {
        return fileUri;
    }

    @Override
    public String getConfigText() throws ConfigProviderException {
        if (fileUri == null) {
            throw new ConfigProviderException("Missing property: " + FILE_URI + "!");
        }
        try {
            // A value starting with "file:", such as "file:/srv/conf/server.config", is parsed as
            // a URI. Anything else, such as "conf/server.config", is a plain path, resolved
            // against the working directory when relative.
            return new String(Files.readAllBytes(fileUri.startsWith("file:") ? Paths.get(java.net.URI.create(fileUri))
                    : Paths.get(fileUri)), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ex) {
            // Runtime exceptions from a malformed URI are wrapped here as well.
            throw new ConfigProviderException("Failure to read configuration file " + fileUri + "!", ex);
        }
    }
}
