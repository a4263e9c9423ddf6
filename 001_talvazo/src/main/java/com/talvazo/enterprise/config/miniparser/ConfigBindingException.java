package com.talvazo.enterprise.config.miniparser;

/**
 * Thrown when a configuration cannot be read, bound to a DomTemplate tree or written back.
 */
public class ConfigBindingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConfigBindingException(String message) {
        super(message);
    }

    public ConfigBindingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigBindingException(Throwable cause) {
        super(cause);
    }
}
