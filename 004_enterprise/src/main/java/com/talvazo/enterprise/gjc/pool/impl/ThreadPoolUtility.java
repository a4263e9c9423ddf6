/*
 * Static factories for thread pools and a daemon thread factory. The endless pool keeps a fixed
 * set of always-live threads with a one-slot queue and, by default, silently drops overflow. The
 * queue-sized pool lets every idle thread, core ones included, expire after five seconds. The
 * scheduled pool uses named daemon threads and drops delayed work on shutdown. When no factory is
 * given, DefaultThreadFactory supplies numbered names.
 */
package com.talvazo.enterprise.gjc.pool.impl;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPoolUtility {

    private ThreadPoolUtility() {
    }

    public static ThreadPoolExecutor createEndlessThreadPoolExecutor(int poolSize, ThreadFactory threadFactory) {
        // DiscardPolicy drops a rejected task without throwing, so the caller gets no signal that
        // the work was lost.
        RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardPolicy();
        return createEndlessThreadPoolExecutor(poolSize, threadFactory, handler);

    }

    public static ThreadPoolExecutor createEndlessThreadPoolExecutor(int poolSize, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        // Capacity 1 with core equal to max: poolSize 4 accepts four running tasks plus one
        // waiting, and the sixth concurrent submission goes to the handler.
        BlockingQueue<Runnable> blockingQueue = new ArrayBlockingQueue<Runnable>(1);
        ThreadPoolExecutor threadPoolExecutor = createThreadPoolExecutor(poolSize, poolSize, Integer.MAX_VALUE,
                TimeUnit.SECONDS, blockingQueue, threadFactory, handler);
        // Threads exist before any task arrives; with core timeout off and a keep-alive of
        // Integer.MAX_VALUE seconds, they never expire.
        threadPoolExecutor.prestartAllCoreThreads();
        threadPoolExecutor.allowCoreThreadTimeOut(false);
        return threadPoolExecutor;
    }

    public static ThreadPoolExecutor createThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit timeUnit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit, workQueue,
                threadFactory, handler);

    }

    public static ThreadPoolExecutor createThreadPoolExecutor(int queueSize, int corePoolSize, int maximumPoolSize, String threadName, ThreadFactory threadFactory, RejectedExecutionHandler policy) {
        if (null == threadFactory) {
            // Falls back to daemon threads named threadName-1, threadName-2 and so on.
            threadFactory = new DefaultThreadFactory(threadName, true);
        }
        // Threads beyond corePoolSize are created only once this bounded queue is full;
        // LinkedBlockingQueue rejects a capacity of zero or less.
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(queueSize);
        ThreadPoolExecutor pool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 5L, TimeUnit.SECONDS, queue, threadFactory, policy);
        // Core threads also end after five idle seconds, so an unused pool shrinks to zero
        // threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public static class DefaultThreadFactory implements ThreadFactory {

        private final String threadName;
        private final boolean daemon;
        /**
         * incrementAndGet from 0 makes the first thread's suffix 1.
         */
        private final AtomicInteger counter = new AtomicInteger(0);

        public DefaultThreadFactory(String threadName, boolean daemon) {
            this.threadName = threadName;
            this.daemon = daemon;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, threadName + "-" + counter.incrementAndGet());
            thread.setDaemon(daemon);
            return thread;
        }
    }

    public static ScheduledThreadPoolExecutor createSchedulePoolExecutor(int corePoolSize, String threadName) {
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(corePoolSize,
                new DefaultThreadFactory(threadName, true), new ThreadPoolExecutor.DiscardPolicy());
        // After shutdown, delayed tasks that have not yet run are discarded; cancelled tasks leave
        // the queue at once instead of waiting for their delay.
        pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        pool.setRemoveOnCancelPolicy(true);
        return pool;
    }
}
