/*
 * Holds a named group of Restriction objects with an optional expiry time. The objects are kept in
 * a TreeSet ordered by a RestrictionSet comparator, so entries the comparator ranks equal are
 * stored once. The expiry time drives lookup: once isExpired reports true, getRestriction stops
 * returning entries, while getRestrictionSet and restrictionNames still expose them.
 */
package com.talvazo.appserv.lic.client.handler.bean;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class RestrictionGroup {

    public static final String FEATURE_TYPE = "feature";
    private final Set<Restriction> restrictionSet;

    private String name;
    private String type;
    private String duration;
    private long expireTime;
    private boolean expired;

    public RestrictionGroup() {
        // Type defaults to "feature" until setType changes it.
        this.restrictionSet = new TreeSet<>(new RestrictionSet());
        this.type = FEATURE_TYPE;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public long getExpireTime() {
        return this.expireTime;
    }

    public void setExpireTime(final long expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * A zero or negative expiry time means the group never expires. A positive one is compared to
     * the clock, so an expiry of 1000 is already expired at time 1000.
     */
    public Boolean isExpired() {
        if (this.expireTime < 0L) {
            return Boolean.FALSE;
        }
        if (this.expireTime > 0L) {
            final long current = System.currentTimeMillis();
            return current >= this.expireTime;
        }
        return Boolean.FALSE;
    }

    public boolean hasExpiredTime() {
        return this.expireTime != 0L;
    }

    /**
     * Returns the first entry in set order whose name equals the argument, or null when none
     * matches or the group has expired.
     */
    public Restriction getRestriction(final String name) {
        if (this.isExpired()) {
            return null;
        }
        for (final Restriction restriction : this.restrictionSet) {
            if (restriction.getName().equals(name)) {
                return restriction;
            }
        }
        return null;
    }

    public void addRestrictions(final List<Restriction> restrictions) {
        for (final Restriction restriction : restrictions) {
            this.addRestriction(restriction);
        }
    }

    public void addRestriction(final Restriction restriction) {
        this.restrictionSet.add(restriction);
    }

    /**
     * Names come back sorted and de-duplicated, in a new set built on each call.
     */
    public Set<String> restrictionNames() {
        final Set<String> names = new TreeSet<>();
        for (final Restriction restriction : this.restrictionSet) {
            names.add(restriction.getName());
        }
        return names;
    }

    public String getType() {
        return this.type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getDuration() {
        return this.duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * Returns the live set, so changes made through it alter this group.
     */
    public Set<Restriction> getRestrictionSet() {
        return this.restrictionSet;
    }

    /**
     * Adds to the existing entries rather than replacing them.
     */
    public void setRestrictionSet(final Set<Restriction> restrictionSet) {
        this.restrictionSet.addAll(restrictionSet);
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}
