package com.talvazo.enterprise.config.spring.boot.event;

import org.springframework.context.ApplicationEvent;

/**
 * ConfigChangeEvent
 */
public class ConfigChangeEvent extends ApplicationEvent {

    /**
     * Raw configuration text. ConfigChangeListener rejects the event when this or the extension is
     * null.
     */
    private final String configContent;

    /**
     * "yml" or "yaml" (case-sensitive) selects YAML parsing. Any other value is parsed as
     * properties.
     */
    private final String fileExtension;

    /**
     * <p>Constructor for ConfigChangeEvent.</p>
     *
     * @param source a {@link java.lang.Object} object.
     * @param configContent a {@link java.lang.String} object.
     * @param fileExtension a {@link java.lang.String} object.
     */
    public ConfigChangeEvent(Object source, String configContent, String fileExtension) {
        super(source);
        this.configContent = configContent;
        this.fileExtension = fileExtension;
    }

    /**
     * <p>Getter for the field <code>configContent</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getConfigContent() {
        return configContent;
    }

    /**
     * <p>Getter for the field <code>fileExtension</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getFileExtension() {
        return fileExtension;
    }
}
