package com.raldanor.parser.workers;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs doInBackground on an executor, like a SwingWorker: property change listeners and done()
 * are called on the event dispatch thread, and progress changes are coalesced.
 *
 * @param <T> the result type of doInBackground
 */
public abstract class UploadWorker<T> implements RunnableFuture<T> {

    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private final CountDownLatch finished = new CountDownLatch(1);
    private int progress = 0;

    /**
     * Runs each submitted task on the event dispatch thread, in the order they were submitted.
     */
    private final AccumulativeRunnable<Runnable> doSubmit = new AccumulativeRunnable<Runnable>() {
        @Override
        protected void run(final List<Runnable> items) {
            for (final Runnable item : items) {
                item.run();
            }
        }
    };

    /**
     * Holds pairs of old and new progress; one event goes from the first old to the last new.
     */
    private final AccumulativeRunnable<Integer> doProgress = new AccumulativeRunnable<Integer>() {
        @Override
        protected void run(final List<Integer> items) {
            propertyChangeSupport.firePropertyChange("progress", items.get(0), items.get(items.size() - 1));
        }

        @Override
        protected void submit() {
            doSubmit.add(this);
        }
    };

    private final FutureTask<T> future = new FutureTask<T>(new Callable<T>() {
        @Override
        public T call() throws Exception {
            return doInBackground();
        }
    }) {
        @Override
        protected void done() {
            doSubmit.add(new Runnable() {
                @Override
                public void run() {
                    UploadWorker.this.done();
                }
            });
        }
    };

    protected abstract T doInBackground() throws Exception;

    protected void done() {
    }

    protected ExecutorService getExecutorService() {
        return WorkerUtils.newFixedExecutorService();
    }

    public final void execute() {
        getExecutorService().execute(this);
    }

    @Override
    public final void run() {
        try {
            future.run();
        } finally {
            finished.countDown();
        }
    }

    /**
     * @return true once doInBackground has returned, or was skipped after a cancel; false on
     *         time-out
     */
    public final boolean waitFor(final long timeout, final TimeUnit unit) throws InterruptedException {
        return finished.await(timeout, unit);
    }

    @Override
    public final boolean cancel(final boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public final boolean isDone() {
        return future.isDone();
    }

    @Override
    public final T get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @Override
    public final T get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        return future.get(timeout, unit);
    }

    public final void addPropertyChangeListener(final PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public final void firePropertyChange(final String propertyName, final Object oldValue, final Object newValue) {
        doSubmit.add(new Runnable() {
            @Override
            public void run() {
                propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
            }
        });
    }

    protected final synchronized void setProgress(final int progress) {
        if (progress != this.progress) {
            doProgress.add(this.progress, progress);
            this.progress = progress;
        }
    }
}
