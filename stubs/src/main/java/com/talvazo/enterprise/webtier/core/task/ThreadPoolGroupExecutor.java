// Stands in for the fork's thread-pool group: one listener executor made of several WorkThreadExecutors
// ranked by priority. A task runs on the first pool (lowest priority number) that has an idle thread;
// when every pool is busy it waits in the first pool's queue.
package com.talvazo.enterprise.webtier.core.task;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.catalina.Executor;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.util.LifecycleMBeanBase;

import com.talvazo.enterprise.webtier.core.WorkThreadExecutor;

public class ThreadPoolGroupExecutor extends LifecycleMBeanBase implements Executor {

    private ThreadPoolGroupConfig config = new ThreadPoolGroupConfig();

    private final TreeMap<Integer, WorkThreadExecutor> executors = new TreeMap<>();

    public ThreadPoolGroupConfig getConfig() {
        return config;
    }

    public void setConfig(ThreadPoolGroupConfig config) {
        this.config = config;
    }

    /**
     * A second pool with the same priority replaces the first.
     */
    public synchronized void addWorkExecutor(Integer priority, WorkThreadExecutor executor) {
        executors.put(priority, executor);
    }

    /**
     * The pools in the order tasks are offered to them.
     */
    public synchronized List<WorkThreadExecutor> getWorkExecutors() {
        return new ArrayList<>(executors.values());
    }

    @Override
    public String getName() {
        return config.getName();
    }

    @Override
    public void execute(Runnable command) {
        List<WorkThreadExecutor> pools = getWorkExecutors();
        if (pools.isEmpty()) {
            throw new IllegalStateException("Thread pool group " + getName() + " has no thread pool");
        }
        for (WorkThreadExecutor pool : pools) {
            if (pool.getActiveCount() < pool.getMaxThreads()) {
                pool.execute(command);
                return;
            }
        }
        pools.get(0).execute(command);
    }

    @Override
    protected void startInternal() throws LifecycleException {
        for (WorkThreadExecutor pool : getWorkExecutors()) {
            if (!pool.getState().isAvailable()) {
                pool.start();
            }
        }
        setState(LifecycleState.STARTING);
    }

    @Override
    protected void stopInternal() throws LifecycleException {
        setState(LifecycleState.STOPPING);
        for (WorkThreadExecutor pool : getWorkExecutors()) {
            if (pool.getState().isAvailable()) {
                pool.stop();
            }
        }
    }

    @Override
    protected String getDomainInternal() {
        return null;
    }

    @Override
    protected String getObjectNameKeyProperties() {
        return "type=Executor,name=" + getName();
    }
}
