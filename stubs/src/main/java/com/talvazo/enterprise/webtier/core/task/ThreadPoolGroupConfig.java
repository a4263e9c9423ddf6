// Stands in for the fork's thread-pool-group settings, read by ThreadPoolGroupExecutor.
package com.talvazo.enterprise.webtier.core.task;

public class ThreadPoolGroupConfig {

    private String name;

    private int maxQueueTimeoutMills = -1;

    private boolean cancelOnQueueTimeout;

    private int checkIntervalMills = 2000;

    private int promateRate = 30;

    private int queueTimeBusyThresholdMills = 3000;

    private VipTaskStrategy strategy = VipTaskStrategy.VipExecutorDirectly;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMaxQueueTimeoutMills() {
        return maxQueueTimeoutMills;
    }

    public void setMaxQueueTimeoutMills(int maxQueueTimeoutMills) {
        this.maxQueueTimeoutMills = maxQueueTimeoutMills;
    }

    public boolean isCancelOnQueueTimeout() {
        return cancelOnQueueTimeout;
    }

    public void setCancelOnQueueTimeout(boolean cancelOnQueueTimeout) {
        this.cancelOnQueueTimeout = cancelOnQueueTimeout;
    }

    public int getCheckIntervalMills() {
        return checkIntervalMills;
    }

    public void setCheckIntervalMills(int checkIntervalMills) {
        this.checkIntervalMills = checkIntervalMills;
    }

    public int getPromateRate() {
        return promateRate;
    }

    public void setPromateRate(int promateRate) {
        this.promateRate = promateRate;
    }

    public int getQueueTimeBusyThresholdMills() {
        return queueTimeBusyThresholdMills;
    }

    public void setQueueTimeBusyThresholdMills(int queueTimeBusyThresholdMills) {
        this.queueTimeBusyThresholdMills = queueTimeBusyThresholdMills;
    }

    public VipTaskStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(VipTaskStrategy strategy) {
        this.strategy = strategy;
    }
}
