package com.talvazo.enterprise.config.provider;

/**
 * Thrown when no configuration provider can be built or it cannot deliver the configuration.
 */
public class ConfigProviderException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigProviderException(String message) {
        super(message);
    }

    public ConfigProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
