/*
 * Thread factory that names each new thread with the prefix and a number from a shared counter and
 * makes it a non-daemon thread, so threads of one factory can be told apart in logs and thread
 * dumps.
 */
package de.solnotor.bpc.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread factory naming its threads "prefix-1", "prefix-2", ...
 */
public class ThreadFactoryWithNamePrefix implements ThreadFactory {

    private final String prefix;

    /**
     * Starts at 1 and is incremented atomically, so concurrent newThread calls never hand out the
     * same number.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public ThreadFactoryWithNamePrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, this.prefix + "-" + this.threadNumber.getAndIncrement());
        // Set explicitly instead of inheriting the creating thread's flag, so the JVM waits for
        // these threads before exiting.
        thread.setDaemon(false);
        return thread;
    }

}
