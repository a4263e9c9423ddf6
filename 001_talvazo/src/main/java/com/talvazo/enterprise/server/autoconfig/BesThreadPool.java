/*
 * Holds thread pool settings bound from configuration, each with a default, and turns them into a
 * Catalina Executor. createExecutor resolves the configured class name reflectively and falls back
 * to WorkThreadExecutor when that class cannot be loaded. It instantiates the class through its
 * no-argument constructor and copies the stored settings onto the instance only when it is a
 * WorkThreadExecutor. Setters can be called in any order before createExecutor, and each call
 * builds a new instance from the values current at that moment.
 */
package com.talvazo.enterprise.server.autoconfig;

import com.talvazo.enterprise.web.BESWebContainer;
import org.apache.catalina.Executor;
import com.talvazo.enterprise.webtier.core.WorkThreadExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bes ThreadPool config bean
 */
public class BesThreadPool {
    //bes Logger
    protected static final Logger _logger = Logger.getLogger(BESWebContainer.class.getName());

    /**
     * class name
     */
    private String className="com.talvazo.enterprise.webtier.core.WorkThreadExecutor";
    /**
     * Thread pool name. Referenced by connectors
     */
    private String name;
    /**
     * Thread pool priority
     */
    private Integer threadPriority=5;
    /**
     * deamon thread
     */
    private boolean daemon=true;
    /**
     * Executor name prefix
     */
    private String namePrefix;
    /**
     * Max active threads in pool
     */
    private Integer maxThreads=128;
    /**
     * Max standby threads in pool
     */
    private Integer maxSpareThreads=128;
    /**
     * Min standby threads in pool
     * Minimum spare threads in the pool
     */
    private Integer minSpareThreads=8;
    /**
     * Max waiting task queue size
     */
    private Integer maxQueueSize=4096;
    /**
     * The maximum time threads can be idle and become destroyed
     */
    private Integer maxIdleTime=60000;
    /**
     * The Queue Max wait time in milliseconds
     */
    private Integer enqMaxWaitTime=5000;
    /**
     * Thread renewal delay
     */
    private Integer threadRenewalDelay=1000;
    /**
     *
     * Whether to collect the time of thread executing each task
     */
    private boolean usingTrace = false;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getThreadPriority() {
        return threadPriority;
    }

    public void setThreadPriority(Integer threadPriority) {
        this.threadPriority = threadPriority;
    }

    public boolean isDaemon() {
        return daemon;
    }

    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public Integer getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(Integer maxThreads) {
        this.maxThreads = maxThreads;
    }

    public Integer getMaxSpareThreads() {
        return maxSpareThreads;
    }

    public void setMaxSpareThreads(Integer maxSpareThreads) {
        this.maxSpareThreads = maxSpareThreads;
    }

    public Integer getMinSpareThreads() {
        return minSpareThreads;
    }

    public void setMinSpareThreads(Integer minSpareThreads) {
        this.minSpareThreads = minSpareThreads;
    }

    public Integer getMaxQueueSize() {
        return maxQueueSize;
    }

    public void setMaxQueueSize(Integer maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    public Integer getMaxIdleTime() {
        return maxIdleTime;
    }

    public void setMaxIdleTime(Integer maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    public Integer getEnqMaxWaitTime() {
        return enqMaxWaitTime;
    }

    public void setEnqMaxWaitTime(Integer enqMaxWaitTime) {
        this.enqMaxWaitTime = enqMaxWaitTime;
    }

    public Integer getThreadRenewalDelay() {
        return threadRenewalDelay;
    }

    public void setThreadRenewalDelay(Integer threadRenewalDelay) {
        this.threadRenewalDelay = threadRenewalDelay;
    }

    public boolean getUsingTrace() {
        return usingTrace;
    }

    public void setUsingTrace(boolean usingTrace) {
        this.usingTrace = usingTrace;
    }

    /**
     * Returns a new executor on every call, or null when instantiation fails, so callers must
     * check for null. Failures are logged here and never thrown to the caller.
     */
    public Executor createExecutor(){
        Class<?> tpClassName = null;
        try {
            // A name that cannot be resolved, including a null className (Class.forName throws on
            // null), lands in the catch and switches to WorkThreadExecutor. A misspelled class
            // therefore still yields a configured pool, with only a warning logged.
            tpClassName = Class.forName(className);
        } catch (Exception e) {
            _logger.log(
                    Level.WARNING,
                    "Failed to load "+className
                    + ", use "+WorkThreadExecutor.class.getName()+" defaultly!");
            tpClassName=WorkThreadExecutor.class;
        }
        try{
            // Class.newInstance needs an accessible no-argument constructor. A missing
            // constructor, a constructor that throws, or a class that is not an Executor
            // (ClassCastException on the cast) all end in the catch below.
            Executor ex = (Executor) tpClassName.newInstance();
            // An executor of any other class is returned as created, and none of this bean's
            // settings are applied to it.
            if(!(ex instanceof WorkThreadExecutor)){
                return ex;
            }
            WorkThreadExecutor workThreadExecutor = (WorkThreadExecutor)ex;
            // Settings are copied field by field from this bean. With the defaults, the pool gets
            // maxThreads 128, minSpareThreads 8, a queue of 4096 tasks, a 60000 ms idle time and a
            // 5000 ms enqueue wait.
            workThreadExecutor.setDaemon(daemon);
            workThreadExecutor.setThreadPriority(threadPriority);
            workThreadExecutor.setNamePrefix(namePrefix);
            workThreadExecutor.setMaxThreads(maxThreads);
            workThreadExecutor.setMinSpareThreads(minSpareThreads);
            workThreadExecutor.setMaxQueueSize(maxQueueSize);
            workThreadExecutor.setMaxIdleTime(maxIdleTime);
            workThreadExecutor.setEnqMaxWaitTime(enqMaxWaitTime);
            workThreadExecutor.setThreadRenewalDelay(threadRenewalDelay);
            workThreadExecutor.setUsingTrace(usingTrace);
            return workThreadExecutor;
        }catch (Exception ex){
            // The exception is attached so its stack trace is logged, and control then falls
            // through to return null.
            _logger.log(Level.SEVERE,
                    "Failed to create executor:"+ex.getMessage(),
                    ex
            );
        }
        // Reached only after the catch above, because the successful paths return earlier.
        return null;
    }

}
