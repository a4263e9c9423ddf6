package com.talvazo.enterprise.logging;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.LogRecord;

/**
 * File handler whose writes run on one background thread shared by all asynchronous handlers, so
 * the logging thread does not wait for the disk. Each record keeps the name of the thread that
 * logged it. When the queue is full the logging thread waits; closing a handler waits until the
 * queued records are written.
 */
public class AsyncFileHandler extends FileHandler {

    private static final int QUEUE_SIZE = 10000;
    private static final long CLOSE_WAIT_MILLIS = 10000;

    private static final BlockingQueue<Runnable> QUEUE = new LinkedBlockingQueue<>(QUEUE_SIZE);
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static final Thread WRITER = new Thread(AsyncFileHandler::writeLoop, "AsyncLogWriter");

    static {
        WRITER.setDaemon(true);
        WRITER.setContextClassLoader(AsyncFileHandler.class.getClassLoader());
        WRITER.start();
    }

    private volatile boolean closed;

    public AsyncFileHandler() {
        this(null, null, null);
    }

    public AsyncFileHandler(String directory, String prefix, String suffix) {
        super(directory, prefix, suffix);
    }

    @Override
    public void publish(LogRecord record) {
        if (closed || !isLoggable(record)) {
            return;
        }
        LogRecord queued = detach(record);
        submit(() -> publishInternal(queued));
    }

    /**
     * Prepares a record for the background thread: its caller, found from the current stack, is
     * looked up now, and it keeps the name of the logging thread.
     */
    static LogRecord detach(LogRecord record) {
        record.getSourceMethodName();
        return record instanceof AsyncRecord ? record : new AsyncRecord(record, Thread.currentThread().getName());
    }

    /**
     * Writes one record; runs on the background thread.
     */
    protected void publishInternal(LogRecord record) {
        super.publish(record);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        awaitQueued();
        super.close();
    }

    /**
     * Queues a write for the background thread.
     */
    static void submit(Runnable write) {
        PENDING.incrementAndGet();
        try {
            QUEUE.put(write);
        } catch (InterruptedException e) {
            PENDING.decrementAndGet();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits, at most a few seconds, until every queued write has run.
     */
    static void awaitQueued() {
        if (Thread.currentThread() == WRITER) {
            return;
        }
        long deadline = System.currentTimeMillis() + CLOSE_WAIT_MILLIS;
        while (PENDING.get() > 0 && System.currentTimeMillis() < deadline) {
            try {
                TimeUnit.MILLISECONDS.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void writeLoop() {
        while (true) {
            try {
                Runnable write = QUEUE.take();
                try {
                    write.run();
                } finally {
                    PENDING.decrementAndGet();
                }
            } catch (InterruptedException e) {
                // keep serving the queue
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
