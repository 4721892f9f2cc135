package com.raldanor.parser.workers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class WorkerUtils {

    /**
     * The ExecutorService is not unlimited as all other executors,
     * and the number of maximum threads is defined in this constant.
     */
    private static final int MAX_WORKER_THREADS = 10;
    /** The ExecutorService responsible for running uploader sessions */
    private static ExecutorService fixedExecutorService;
    private static ExecutorService pooledExecutorService;

    private WorkerUtils() {
    }

    /**
     * This method build a new fixed ExecutorService when not already created.
     * If called it returns an already created ExecutorService.
     * @return a newly allocated ExecutorService
     */
    public static synchronized ExecutorService newFixedExecutorService() {
        if (fixedExecutorService == null) {
            fixedExecutorService = new ThreadPoolExecutor(
                    MAX_WORKER_THREADS, MAX_WORKER_THREADS, 10, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>(),
                    new UploadThreadFactory()
            );
        }
        return fixedExecutorService;
    }

    /**
     * This method build a new pooled ExecutorService when not already created.
     * If called it returns an already created ExecutorService.
     * @return a newly allocated ExecutorService
     */
    public static synchronized ExecutorService getPooledExecutorService(int poolSize) {
        final int actualPoolSize = (poolSize > 0) ? poolSize : MAX_WORKER_THREADS;
        if (pooledExecutorService == null) {
            pooledExecutorService = new ThreadPoolExecutor(
                    actualPoolSize, actualPoolSize, 10, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>(),
                    new UploadThreadFactory()
            );
        }
        return pooledExecutorService;
    }

    /**
     * Shutdown the worker service
     */
    public synchronized static void dispose() {
        disposeService(fixedExecutorService);
        fixedExecutorService = null;
        disposeService(pooledExecutorService);
        pooledExecutorService = null;
    }

    private static void disposeService(final ExecutorService serviceToDispose) {
        if (serviceToDispose != null) {
            serviceToDispose.shutdown();
        }
    }
}
