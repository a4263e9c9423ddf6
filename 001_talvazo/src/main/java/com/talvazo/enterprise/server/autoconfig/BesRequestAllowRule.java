package com.talvazo.enterprise.server.autoconfig;

/**
 * One request-allow rule of the request dispatcher ({@code server.bes.request-dispatcher.request-allow-rule-group[n].*}):
 * requests whose path matches the URL pattern are admitted with the rule's priority and time limit.
 */
public class BesRequestAllowRule {

    private boolean enabled = true;

    private String urlPattern;

    private Integer priority;

    /**
     * Time limit of a matching request in milliseconds; unset means none.
     */
    private Integer requestTimeout;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Integer getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(Integer requestTimeout) {
        this.requestTimeout = requestTimeout;
    }
}
