/*
 * Holds a dispatcher's fixed settings and a rule list that configRules replaces as a whole.
 */
package com.talvazo.enterprise.common.request.dispatcher;

import com.talvazo.enterprise.common.request.dispatcher.config.RequestAllowRuleConfig;
import com.talvazo.enterprise.common.request.dispatcher.config.RequestDispatcherConfig;

import java.util.List;

/**
 * Admits requests by the request-allow rules it is configured with.
 */
public class RequestDispatcher {

    private final RequestDispatcherConfig config;

    /**
     * Volatile, so readers on other threads see the latest replaced list.
     */
    private volatile List<RequestAllowRuleConfig> rules = List.of();

    public RequestDispatcher(RequestDispatcherConfig config) {
        this.config = config;
    }

    public RequestDispatcherConfig getConfig() {
        return config;
    }

    /**
     * Replaces the rules.
     */
    public void configRules(List<RequestAllowRuleConfig> rules) {
        // List.copyOf gives an unmodifiable copy, and a null list or a null element throws
        // NullPointerException.
        this.rules = List.copyOf(rules);
    }

    public List<RequestAllowRuleConfig> getRules() {
        return rules;
    }
}
