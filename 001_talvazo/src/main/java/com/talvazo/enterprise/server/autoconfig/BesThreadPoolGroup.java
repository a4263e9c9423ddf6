/*
 * Holds the settings for a group of thread pools as bound from configuration and converts them
 * into a ThreadPoolGroupConfig. Member pools are listed as ThreadPoolRef entries, each pairing an
 * executor name with a priority. The conversion always copies the name and the queue-timeout
 * handling, copies the timing and promotion values only when they are positive, and maps the
 * strategy name through VipTaskStrategy.from. The member list and the listener name are not part
 * of the conversion and are reachable only through their getters.
 */
package com.talvazo.enterprise.server.autoconfig;

import com.talvazo.enterprise.webtier.core.task.ThreadPoolGroupConfig;
import com.talvazo.enterprise.webtier.core.task.VipTaskStrategy;

import java.util.ArrayList;
import java.util.List;

public class BesThreadPoolGroup {

    private String name;

    /**
     * Starts as an empty mutable list, so the getter returns a non-null list unless
     * setThreadPoolRef was given null. The getter returns this same list, so callers can add
     * entries to it in place.
     */
    private List<ThreadPoolRef> threadPoolRef = new ArrayList<>();

    private String vipTaskStrategy = "VipExecutorDirectly";

    private Integer promateRate = 30;

    private Integer queueTimeBusyThresholdMills = 3000;

    private Integer checkIntervalMills = 2000;

    private boolean cancelOnQueueTimeout = false;

    /**
     * Copied to the config unconditionally, including the default -1, unlike the three fields that
     * are copied only when positive.
     */
    private Integer maxQueueTimeoutMills = -1;

    private String listenerName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ThreadPoolRef> getThreadPoolRef() {
        return threadPoolRef;
    }

    public void setThreadPoolRef(List<ThreadPoolRef> threadPoolRef) {
        this.threadPoolRef = threadPoolRef;
    }

    public String getVipTaskStrategy() {
        return vipTaskStrategy;
    }

    public void setVipTaskStrategy(String vipTaskStrategy) {
        this.vipTaskStrategy = vipTaskStrategy;
    }

    public Integer getPromateRate() {
        return promateRate;
    }

    public void setPromateRate(Integer promateRate) {
        this.promateRate = promateRate;
    }

    public Integer getQueueTimeBusyThresholdMills() {
        return queueTimeBusyThresholdMills;
    }

    public void setQueueTimeBusyThresholdMills(Integer queueTimeBusyThresholdMills) {
        this.queueTimeBusyThresholdMills = queueTimeBusyThresholdMills;
    }

    public Integer getCheckIntervalMills() {
        return checkIntervalMills;
    }

    public void setCheckIntervalMills(Integer checkIntervalMills) {
        this.checkIntervalMills = checkIntervalMills;
    }

    public boolean isCancelOnQueueTimeout() {
        return cancelOnQueueTimeout;
    }

    public void setCancelOnQueueTimeout(boolean cancelOnQueueTimeout) {
        this.cancelOnQueueTimeout = cancelOnQueueTimeout;
    }

    public Integer getMaxQueueTimeoutMills() {
        return maxQueueTimeoutMills;
    }

    public void setMaxQueueTimeoutMills(Integer maxQueueTimeoutMills) {
        this.maxQueueTimeoutMills = maxQueueTimeoutMills;
    }

    public String getListenerName() {
        return listenerName;
    }

    public void setListenerName(String listenerName) {
        this.listenerName = listenerName;
    }

    /**
     * Copies the settings into a new config.
     */
    public ThreadPoolGroupConfig convertToThreadPoolGroupConfig() {
        ThreadPoolGroupConfig config = new ThreadPoolGroupConfig();
        config.setName(name);
        config.setMaxQueueTimeoutMills(maxQueueTimeoutMills);
        config.setCancelOnQueueTimeout(cancelOnQueueTimeout);
        // Zero or negative values are skipped, so the config keeps its own defaults. For example,
        // checkIntervalMills 0 leaves the config's interval untouched, while 2000 is passed
        // through. These three fields must not be null, because the comparison unboxes them.
        if (checkIntervalMills > 0) {
            config.setCheckIntervalMills(checkIntervalMills);
        }
        if (promateRate > 0) {
            config.setPromateRate(promateRate);
        }
        if (queueTimeBusyThresholdMills > 0) {
            config.setQueueTimeBusyThresholdMills(queueTimeBusyThresholdMills);
        }
        try {
            // Only IllegalArgumentException from from() is absorbed. With the default
            // "VipExecutorDirectly", the parsed strategy replaces the config's default.
            VipTaskStrategy strategy = VipTaskStrategy.from(vipTaskStrategy);
            config.setStrategy(strategy);
        }
        catch (IllegalArgumentException ignored) {
            // unknown strategy name: keep the config's default strategy
        }
        return config;
    }

    /**
     * Pairs an executor name with a priority. Both start as null, and nothing in this class checks
     * them.
     */
    public static class ThreadPoolRef {
        private String executor;

        private Integer priority;

        public String getExecutor() {
            return executor;
        }

        public void setExecutor(String executor) {
            this.executor = executor;
        }

        public Integer getPriority() {
            return priority;
        }

        public void setPriority(Integer priority) {
            this.priority = priority;
        }
    }
}
