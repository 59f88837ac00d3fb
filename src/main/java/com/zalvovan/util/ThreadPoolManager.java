/*
 * One process-wide cached thread pool, created when the class loads and handed out through
 * getInstance.
 */
package com.zalvovan.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's threads for work off the main thread.
 */
public class ThreadPoolManager {
    private static final ThreadPoolManager instance = new ThreadPoolManager();

    /**
     * Threads are created on demand, reused while idle and ended after a minute unused.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }
}
