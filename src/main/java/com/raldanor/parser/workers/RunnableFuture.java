package com.raldanor.parser.workers;

import java.util.concurrent.Future;

/**
 * This is a hybrid interface which defines a presence of both Runnable
 * and Future functionalities. This interface is similar to the Future
 * interface but is used when the Future objects are running in order
 * to construct a mehcanism like SwingWorker.
 *
 * @param <V> the Future reuslt type
 */

public interface RunnableFuture<V>  extends Runnable, Future<V> {
    /**
     * Executes this RunnableFuture on the EventDispatchThread,
     * and invokes the SwingWorker.done method on the EventDispatchThread
     * when the doInBackground method is completed.
     */
    @Override
    void run();
}
