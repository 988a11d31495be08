/*
 * Lazily creates one process-wide cached thread pool; because getExecutor is synchronized,
 * concurrent first calls share one instance, and this class never shuts it down.
 */
package com.galrono.pixgram.service;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared background executor for the app's tasks (clip database, sound file loading).
 */
public class ExecutorProvider {

    private static ExecutorService executor;

    public static synchronized Executor getExecutor() {
        if (executor == null)
            executor = Executors.newCachedThreadPool();
        return executor;
    }
}
