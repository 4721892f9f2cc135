package com.raldanor.parser.workers;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the daemon threads of the upload executors, so they never keep a finished program alive.
 */
class UploadThreadFactory implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger(0);

    @Override
    public Thread newThread(final Runnable runnable) {
        final Thread thread = new Thread(runnable, "UploadWorker-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
