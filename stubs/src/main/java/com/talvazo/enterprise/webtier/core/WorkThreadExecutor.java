// Stands in for the fork's listener thread pool: org.apache.catalina.core.StandardThreadExecutor plus the
// pool name it was configured under, a bounded wait for queue room and the trace switch.
package com.talvazo.enterprise.webtier.core;

import java.util.concurrent.RejectedExecutionException;

import org.apache.catalina.core.StandardThreadExecutor;

public class WorkThreadExecutor extends StandardThreadExecutor {

    private String threadPoolName;

    private int enqMaxWaitTime;

    private boolean usingTrace;

    public String getThreadPoolName() {
        return threadPoolName;
    }

    public void setThreadPoolName(String threadPoolName) {
        this.threadPoolName = threadPoolName;
    }

    public int getEnqMaxWaitTime() {
        return enqMaxWaitTime;
    }

    /**
     * Milliseconds a task may wait for room in a full queue before it is rejected; 0 rejects at
     * once.
     */
    public void setEnqMaxWaitTime(int enqMaxWaitTime) {
        this.enqMaxWaitTime = enqMaxWaitTime;
    }

    public boolean isUsingTrace() {
        return usingTrace;
    }

    public void setUsingTrace(boolean usingTrace) {
        this.usingTrace = usingTrace;
    }

    @Override
    public void execute(Runnable command) {
        long deadline = System.currentTimeMillis() + enqMaxWaitTime;
        while (true) {
            try {
                super.execute(command);
                return;
            } catch (RejectedExecutionException e) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0 || executor == null || executor.isShutdown()) {
                    throw e;
                }
                try {
                    Thread.sleep(Math.min(left, 10));
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }
}
