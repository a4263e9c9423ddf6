package com.talvazo.enterprise.common.request.dispatcher.config;

/**
 * A request-allow rule as the dispatcher holds it: URL pattern, priority and time limit of matching requests.
 */
public class RequestAllowRuleConfig {

    private String urlPattern;

    private String priority;

    private Integer requestTimeout;

    public String getUrlPattern() {
        return urlPattern;
    }

    public void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public Integer getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(Integer requestTimeout) {
        this.requestTimeout = requestTimeout;
    }
}
