/*
 * Base of the uploaders: accepted files are queued, and a single background UploadTask drains the
 * queue in rounds. Each round starts one FileUploadWorker per queued file and waits for all of
 * them, and the task ends by posting to the endpoint's uc/close with the session id. The sentFiles
 * set doubles as the lock guarding the queue, the ended flag and the size total, so offer and the
 * task's empty-queue check cannot interleave. Callers offer or send files, may join to wait or
 * cancel to stop, and progress and size changes reach the ProgressListener through property-change
 * events. Subclasses supply doSend and a default thread count.
 */
package com.raldanor.parser.protocols;

import com.raldanor.parser.common.ConnectionUtils;
import com.raldanor.parser.common.IoUtils;
import com.raldanor.parser.common.LoggingUtils;
import com.raldanor.parser.common.XmlUtils;
import com.raldanor.parser.upload.Param;
import com.raldanor.parser.upload.ProgressListener;
import com.raldanor.parser.upload.ServiceResponse;
import com.raldanor.parser.upload.UploadListener;
import com.raldanor.parser.upload.Uploader;
import com.raldanor.parser.upload.UploaderProblem;
import com.raldanor.parser.workers.FileUploadWorker;
import com.raldanor.parser.workers.UploadWorker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseUploader implements Uploader {

    /**
     * Concurrent because the task polls it without the lock while offers add to it under the lock.
     */
    private final Queue<File> fileQueue = new ConcurrentLinkedQueue<File>();
    /**
     * Every file ever accepted, whether or not its upload finished; getUploadedFiles returns a
     * copy of it, and it rejects duplicate offers.
     */
    private final Set<File> sentFiles = new HashSet<File>();
    /**
     * Copy-on-write so cancel can iterate while the task adds workers. Futures from earlier rounds
     * stay listed until the task ends, so later rounds call get on them again, which returns at
     * once.
     */
    private final List<Future<Void>> futures = new CopyOnWriteArrayList<Future<Void>>();
    private final AtomicLong totalBytesSent = new AtomicLong(0);
    private final UploadTask uploadTask = new UploadTask();
    private final ServiceResponse serviceResponse;

    private ProgressListener progressListener = NullProgressListener.sharedInstance();
    /**
     * Sum of the lengths of all accepted files, reported as the "size" property whenever an offer
     * is accepted.
     */
    private volatile AtomicLong totalFileSize = new AtomicLong(0);
    /** Set under the sentFiles lock once the task takes no more files. */
    private boolean ended = false;

    protected BaseUploader(ServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    public final long totalFileSize() {
        return totalFileSize.get();
    }

    public final long addAndGet(long delta) {
        return totalBytesSent.addAndGet(delta);
    }

    @Override
    public String map(File file) {
        return file.getName();
    }

    /**
     * Shutdown the upload session with a timeout of 5 secs. This means that dangling file uploads will be cancelled
     * and forgotten about after 5 secs.
     */
    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        // The main task is not interrupted; its loops notice cancellation through isCancelled.
        final boolean cancelled = uploadTask.cancel(false);

        // cancel all children
        for (Future<Void> future : futures) {
            future.cancel(mayInterruptIfRunning);
        }

        // wait for the main task, which in turn waits for its children
        boolean terminated = false;
        try {
            // terminated stays false if this wait is interrupted, so that case is also logged as a
            // timeout.
            terminated = uploadTask.waitFor(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger().info("Thread interrupted while waiting for the UploadTask termination");
        }

        if (!terminated)
            logger().severe("UploadTask didn't terminate within the timeout!");

        if (logger().isLoggable(Level.FINE)) {
            logger().fine(String.format("Stopping upload with mayInterruptIfRunning(%b) - cancelled (%b) - terminated (%b)",
                    mayInterruptIfRunning, cancelled, terminated));
        }
    }

    @Override
    public  boolean isCancelled() {
        return uploadTask.isCancelled();
    }

    @Override
    public void send(File... files) {
        for (File file : files) {
            offer(file);
        }
        uploadTask.execute();
        logger().fine("UploadTask started");
    }

    @Override
    public Set<File> getUploadedFiles() {
        synchronized (sentFiles) {
            return new HashSet<File>(sentFiles);
        }
    }

    @Override
    public void join() throws UploaderProblem {
        try {
            // Blocks until the background work finishes; the session id it returns is discarded.
            uploadTask.get();
        } catch (CancellationException ce) {
            logger().fine("UploadTask has been cancelled");
        } catch (InterruptedException ie) {
            throw new UploaderProblem("UploadTask was interrupted", ie, UploaderProblem.ErrorCode.IOError);
        } catch (ExecutionException ee) {
            throw exceptionToUploaderProblem(ee, "UploadTask had problems during execution");
        }
    }

    private UploaderProblem exceptionToUploaderProblem(ExecutionException ee, String defaultMessage) {
        UploaderProblem uproblem;
        // The innermost cause's message is tried as an XML problem description from the server;
        // any failure to parse it, including a null message, falls back to a generic IOError
        // problem.
        Throwable causeExc = getCause(ee);
        try {
            uproblem = XmlUtils.asProblem(XmlUtils.toElement(causeExc.getMessage()));
        } catch (Exception e) {
            uproblem = new UploaderProblem(defaultMessage, causeExc, UploaderProblem.ErrorCode.IOError);
        }
        return uproblem;
    }

    private Throwable getCause(ExecutionException ee) {
        Throwable throwable = ee;
        // Unwraps nested ExecutionExceptions: EE(EE(IOException)) gives the IOException, while an
        // EE without a cause is returned itself.
        while (throwable.getCause() != null) {
            if (!(throwable.getCause() instanceof ExecutionException)) {
                return throwable.getCause();
            }
            throwable = throwable.getCause();
        }
        return throwable;
    }

    protected void close() throws IOException, InterruptedException {
        HttpURLConnection connection = ConnectionUtils.post(
                String.format("%s/uc/close", endpoint()),
                Param.newParam("sid", sid()));
        // Error statuses are only logged, never thrown: 403 is treated as an expired session, and
        // any other non-200 status logs the response body.
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                logger().warning("Session expired during session closure");
            } else {
                logger().severe(String.format("Got error on server during session closure\n%s", IoUtils.asString(connection)));
            }
        } else {
            if (logger().isLoggable(Level.FINE)) {
                logger().fine(String.format("Close upload session '%s'", sid()));
            }
        }
    }

    public abstract void doSend(File file, String tid, UploadListener uploadListener) throws IOException;

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    protected Logger logger() {
        return LoggingUtils.getLogger(getClass().getName());
    }

    public final String endpoint() {
        return serviceResponse.getEndpoint();
    }

    public final String sid() {
        return serviceResponse.getSid();
    }

    @Override
    public final String getSpoolerUri() {
        return serviceResponse.getSpoolerUri();
    }

    @Override
    public final Uploader.Caching getCaching() {
        return serviceResponse.getCaching();
    }

    public final String rename(File file) {
        return serviceResponse.rename(file);
    }

    @Override
    public final void offer(File file) {
        synchronized (sentFiles) {
            // Duplicate offers, and offers made after cancellation or once the task takes no more
            // files, are ignored.
            if (!sentFiles.contains(file) && !isCancelled() && !ended) {
                fileQueue.offer(file);
                sentFiles.add(file);
                // getAndAdd returns the total before the addition: an old total of 100 plus a
                // 50-byte file fires "size" going from 100 to 150.
                long oldSize = totalFileSize.getAndAdd(file.length());
                uploadTask.firePropertyChange("size", oldSize, totalFileSize.get());
            }
        }
    }

    /**
     * Checked under offer()'s lock, so that no file is queued after the task found the queue empty.
     */
    private boolean hasQueuedFiles() {
        // Setting ended under the same lock as offer means a file offered after the queue was
        // found empty is refused rather than left unprocessed.
        synchronized (sentFiles) {
            ended = fileQueue.isEmpty();
            return !ended;
        }
    }

    /**
     * Reads in 8192-byte chunks, reporting each chunk's size to the listener, and stops early on
     * cancellation. The output stream is flushed but left open for the caller.
     */
    protected void copy(File file, OutputStream outputStream, UploadListener uploadListener) throws IOException {
        FileInputStream inputStream = new FileInputStream(file.getAbsolutePath());
        try {
            try {
                byte[] buffer = new byte[8192];
                int n = 0;
                while (!isCancelled() && -1 != (n = inputStream.read(buffer))) {
                    outputStream.write(buffer, 0, n);
                    uploadListener.bytesSent(n);
                }
            } finally {
                outputStream.flush();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Returns the value of the first non-option parameter with this name, or null when there is
     * none.
     */
    protected String findParamBy(String name, List<Param> params) {
        for (Param param : params) {
            if (param.getName().equals(name) && !param.isOption()) {
                return param.getValue();
            }
        }
        return null;
    }

    /**
     * Collects the option parameters in their original order; the result is empty if there are
     * none.
     */
    protected List<Param> findOptions(List<Param> params) {
        List<Param> options = new ArrayList<Param>();
        for (Param param : params) {
            if (param.isOption()) {
                options.add(param);
            }
        }
        return options;
    }

    /**
     * Return the maximum number of threads to be used in the thread pool
     *
     * @return The maximum number of threads
     */
    public final int getMaxParallelThreads() {
        int maxThreads = serviceResponse.getMaxParallelThreads();
        // A non-positive value from the server, for example 0, falls back to the subclass default.
        if (maxThreads <= 0) {
            maxThreads = getDefaultMaxParallelThreads();
        }
        return maxThreads;
    }

    /**
     * Return the uploader's default maximum number of threads in the thread pool
     *
     * @return The uploader's default maximum number of threads
     */
    protected abstract int getDefaultMaxParallelThreads();

    private class UploadTask extends UploadWorker<String> {

        public UploadTask() {
            addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Forwards the total size published by offer to the progress listener.
                    if ("size".equals(evt.getPropertyName())) {
                        progressListener.sizeChanged((Long) evt.getNewValue());
                    }
                }
            });
        }

        @Override
        protected String doInBackground() throws Exception {
            logger().fine("starting background work");
            if (logger().isLoggable(Level.FINEST)) {
                logger().finest(String.format("Initial file queue (%s)", fileQueue));
            }
            try {
                // Repeats so that files offered while a round's workers ran are picked up in the
                // next round; the loop exits once a check finds the queue empty.
                while (hasQueuedFiles() && !isCancelled()) {
                    // 1. start a FileUploadWorker for each queued file
                    for (File file = fileQueue.poll(); file != null && !isCancelled(); file = fileQueue.poll()) {
                        FileUploadWorker futureUpload = newWorkerFor(file);
                        futures.add(futureUpload);
                        futureUpload.execute();
                    }

                    // 2. wait for all the workers
                    for (Future<Void> future : futures) {
                        try {
                            // Failures and cancellations are logged, not rethrown, so one failed
                            // file doesn't stop the wait for the others.
                            future.get();
                            logger().info("Future (" + future + ") has been completed.");
                        } catch (CancellationException cae) {
                            // A cancelled worker is given up to two seconds to finish before the
                            // loop moves on.
                            boolean terminated = ((UploadWorker<?>)future).waitFor(2000, TimeUnit.MILLISECONDS);
                            logger().info("Future (" + future + ") has been cancelled. WaitFor it (" + terminated + ")");
                        } catch (ExecutionException exe) {
                            logger().log(Level.SEVERE, "Future (" + future + ") failed", exe);
                        }
                    }
                }
            } finally {
                // After this, offer refuses further files, and no queued file survives the task.
                futures.clear();
                synchronized (sentFiles) {
                    ended = true;
                    fileQueue.clear();
                }
                logger().fine("Cleared futures - Closing session (" + sid() + ") - cancelled (" + isCancelled() + ")");

                try {
                    // Close errors are swallowed, so the session id is still returned after a
                    // failed close.
                    close();
                } catch (Throwable exc) {
                    logger().info("Upload session (" + sid() + ") has been interrupted");
                }
            }

            return sid();
        }

        @Override
        protected void done() {
            // Reports ABORTED if the task was cancelled and DONE otherwise, including when the
            // work threw.
            progressListener.progressCompleted(super.isCancelled() ?
                    ProgressListener.CompletionState.ABORTED :
                    ProgressListener.CompletionState.DONE);
        }

        private FileUploadWorker newWorkerFor(File file) throws InterruptedException, ExecutionException {
            FileUploadWorker task = new FileUploadWorker(BaseUploader.this, file);
            task.addPropertyChangeListener(
                    new PropertyChangeListener() {
                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            // Each worker's "progress" value, an Integer, is forwarded unchanged
                            // to the progress listener.
                            if ("progress".equals(evt.getPropertyName())) {
                                progressListener.progressChanged((Integer) evt.getNewValue());
                            }
                        }
                    });
            return task;
        }
    }

}
