/*
 * Holds the request dispatcher's bound settings: an ordered list of allow rules, a switch and a
 * size for caching path-to-rule matches, and extra properties. Every field starts with a usable
 * value, so a bean bound from only a few keys is already complete.
 */
package com.talvazo.enterprise.server.autoconfig;

import com.talvazo.enterprise.web.util.descriptor.besweb.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * Config bean of the request dispatcher ({@code server.bes.request-dispatcher.*}): its request-allow rules
 * and the cache of path-to-rule matches.
 */
public class BesRequestDispatcher {

    /**
     * Starts empty, not null; indexed keys add rules in index order.
     */
    private List<BesRequestAllowRule> requestAllowRuleGroup = new ArrayList<>();

    /**
     * Caching is on unless set to false.
     */
    private boolean cacheSupport = true;

    /**
     * Zero or below means the default size.
     */
    private int cacheSize = -1;

    /**
     * Starts empty; the getter hands out this list itself, not a copy.
     */
    private List<Property> properties = new ArrayList<>();

    public List<BesRequestAllowRule> getRequestAllowRuleGroup() {
        return requestAllowRuleGroup;
    }

    public void setRequestAllowRuleGroup(List<BesRequestAllowRule> requestAllowRuleGroup) {
        this.requestAllowRuleGroup = requestAllowRuleGroup;
    }

    public boolean isCacheSupport() {
        return cacheSupport;
    }

    public void setCacheSupport(boolean cacheSupport) {
        this.cacheSupport = cacheSupport;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }
}
