package com.talvazo.enterprise.config.spring.boot.exception;

/**
 * Thrown when a remote config provider cannot be created or cannot supply its configuration text.
 */
public class ConfigProviderException extends Exception {

    public ConfigProviderException(String message) {
        super(message);
    }

    public ConfigProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
