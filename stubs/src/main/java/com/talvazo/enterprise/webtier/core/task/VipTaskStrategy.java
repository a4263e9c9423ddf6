// Stands in for the fork's thread-pool-group VIP strategy: how a group treats tasks marked VIP.
package com.talvazo.enterprise.webtier.core.task;

public enum VipTaskStrategy {
    /** A VIP task goes straight to the group's first (highest priority) pool. */
    VipExecutorDirectly;

    /**
     * @throws IllegalArgumentException for a name that is no strategy (also for null)
     */
    public static VipTaskStrategy from(String name) {
        for (VipTaskStrategy strategy : values()) {
            if (strategy.name().equals(name)) {
                return strategy;
            }
        }
        throw new IllegalArgumentException("Unknown VIP task strategy: " + name);
    }
}
