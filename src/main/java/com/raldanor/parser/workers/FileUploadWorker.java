/*
 * Uploads one file through a three-step exchange with the uploader's endpoint. It posts to
 * /uc/transaction with the session id, the mapped name and an optional content hash. If the XML
 * reply is 200, it sends the file through the uploader and then posts to /uc/finish. A finish
 * reply of "continue" names further files, which are offered back to the same uploader.
 * Cancellation of either this worker or its uploader is checked between the steps. Progress is
 * reported as a percentage of a byte total shared across the uploader.
 */
package com.raldanor.parser.workers;

import com.raldanor.parser.common.ConnectionUtils;
import com.raldanor.parser.common.HashUtils;
import com.raldanor.parser.common.IoUtils;
import com.raldanor.parser.common.LoggingUtils;
import com.raldanor.parser.common.XmlUtils;
import com.raldanor.parser.protocols.BaseUploader;
import com.raldanor.parser.upload.Param;
import com.raldanor.parser.upload.UploadListener;
import com.raldanor.parser.upload.Uploader;
import com.raldanor.parser.upload.UploaderProblem;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class provides a convenient way to upload one file asynchronously
 * (a separate thread) using a SwingWorker.
 */
public class FileUploadWorker extends UploadWorker<Void> implements UploadListener {

    private final BaseUploader baseUploader;
    private final File file;

    /**
     * Creates a new instance of FileUploadWorker
     * @param baseUploader BaseUploader responsible of uploading the file
     * @param file File to be uploaded
     */
    public FileUploadWorker(BaseUploader baseUploader, File file) {
        this.baseUploader = baseUploader;
        this.file = file;
    }

    @Override
    protected ExecutorService getExecutorService() {
        // The pool is created only once per WorkerUtils lifetime, so the thread count from the
        // first call wins; a count of zero or less falls back to 10 threads.
        return WorkerUtils.getPooledExecutorService(baseUploader.getMaxParallelThreads());
    }

    @Override
    protected Void doInBackground() throws Exception {
        /* Check immediatly if a request for uploader cancellation has arrived */
        if (!isCancelled()) {
            logger().fine(String.format("Thread (%s) Start transaction for file (%s)", Thread.currentThread().getName(), file));
            // A non-200 reply is turned into a thrown exception by handleTransactionError, so no
            // finish request is made for a failed transaction.
            HttpURLConnection connection = ConnectionUtils.post(String.format("%s/uc/transaction", baseUploader.endpoint()), getTransactionParams());
            int responseCode = connection.getResponseCode();
            if (logger().isLoggable(Level.FINE)) {
                logger().fine(String.format("transaction response code '%d'", responseCode));
            }
            // The body is read before branching because both the error path and the success path
            // parse it.
            String response = IoUtils.asString(connection);

            if (logger().isLoggable(Level.FINEST)) {
                logger().finest(String.format("transaction response\n%s", response));
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                handleTransactionError(responseCode, response);
            } else {
                logger().fine(String.format("Do upload of file (%s)", file));
                handleUpload(response);
            }
            logger().fine(String.format("Thread (%s) End upload of file (%s)", Thread.currentThread().getName(), file));
        } else {
            logger().fine(String.format("Thread (%s) Cancel upload of file (%s)", Thread.currentThread().getName(), file));
        }
        return null;
    }

    @Override
    public boolean isCancelled() {
        // Cancelling the uploader therefore also cancels every worker that checks this method,
        // even if the worker itself was never cancelled.
        return super.isCancelled() || baseUploader.isCancelled();
    }

    private Param[] getTransactionParams() throws NoSuchAlgorithmException, IOException {
        // This is a mutable copy because addHashParam may append to it.
        List<Param> params = new ArrayList<Param>(Arrays.asList(
                Param.newParam("sid", baseUploader.sid()),
                Param.newParam("name", filename())));

        addHashParam(params, baseUploader.getCaching());
        return params.toArray(new Param[params.size()]);
    }

    private void addHashParam(List<Param> params, Uploader.Caching caching) throws NoSuchAlgorithmException, IOException {
        // Only the hash mode adds a parameter. The timestamp mode just logs a warning, and any
        // other mode sends no hash.
        switch (caching) {
            case hash:
                params.add(Param.newParam("hash", HashUtils.hash(file)));
                break;
            case timestamp:
                logger().warning("Caching 'timestamp' isn't currently supported");
                break;
        }
    }

    private String filename() {
        // The name sent to the server is the uploader's mapping of the file, passed through its
        // rename step.
        return baseUploader.rename(new File(baseUploader.map(file)));
    }

    private void handleUpload(String response) throws Exception {
        Element result = XmlUtils.toElement(response);
        // The transaction attribute decides in sendFile whether the bytes are actually sent.
        String transaction = result.getAttribute("transaction");
        String tid = XmlUtils.getTextContent(result, "mfu:tid");
        if (logger().isLoggable(Level.FINE)) {
            logger().fine(String.format("tid (%s), transaction type (%s)", tid, transaction));
        }
        sendFile(transaction, tid);
        // This runs after sendFile returns normally. closeConnection re-checks cancellation, so a
        // transaction cancelled during sending is never finished.
        closeConnection(tid);
    }

    private void closeConnection(String tid) throws Exception {
        if (!isCancelled()) {
            finish(tid);
            logger().info("Upload transaction (" + tid + ") completed");
        } else {
            logger().info("Upload transaction (" + tid + ") cancelled");
        }
    }

    private void sendFile(String transaction, String tid) throws IOException {
        if (!isCancelled()) {
            // Any transaction value other than "ok" skips sending but still adds the file's full
            // length to progress, so the shared total can still reach 100%.
            if ("ok".equals(transaction)) {
                baseUploader.doSend(file, tid, this);
                // doSend may return early once cancellation is seen, so the state is checked again
                // to log the right outcome.
                if (isCancelled()) {
                    logger().info(String.format("Upload of file (%s) with size (%d) bytes has been cancelled", file, file.length()));
                } else if (logger().isLoggable(Level.FINE)) {
                    logger().fine(String.format("Uploaded file (%s) with size (%d) bytes", file, file.length()));
                }
            } else {
                bytesSent(file.length());
            }
        } else {
            logger().info("Upload transaction (" + tid + ") cancelled before sending the file");
        }
    }

    private void handleTransactionError(int responseCode, String response) throws UploaderProblem, ParserConfigurationException, SAXException, IOException {
        // A 403 is reported as an expired session. Any other status is expected to carry an XML
        // error body, which XmlUtils converts into the thrown problem.
        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            logger().warning("Session expired while establishing transaction");
            throw new UploaderProblem("Access denied: You must login first", UploaderProblem.ErrorCode.SessionExpired);
        } else {
            logger().severe(String.format("Got error on server while establishing transaction\n%s", response));
            throw XmlUtils.asProblem(XmlUtils.toElement(response));
        }
    }

    private void finish(String tid) throws Exception {
        HttpURLConnection connection = ConnectionUtils.post(String.format("%s/uc/finish", baseUploader.endpoint()), getFinishParams(tid));
        int responseCode = connection.getResponseCode();
        if (logger().isLoggable(Level.FINE)) {
            logger().fine(String.format("finish response code '%d'", responseCode));
        }
        String asString = IoUtils.asString(connection);
        if (logger().isLoggable(Level.FINEST)) {
            logger().finest(String.format("finish response\n%s", asString));
        }
        if (responseCode != HttpURLConnection.HTTP_OK) {
            handleFinishError(responseCode, asString);
        } else {
            // Only a 200 finish reply is inspected for follow-up files.
            checkContinue(asString);
        }
    }

    private Param[] getFinishParams(String tid) {
        List<Param> params = new ArrayList<Param>(Arrays.asList(
                Param.newParam("sid", baseUploader.sid()),
                Param.newParam("tid", tid)));
        return params.toArray(new Param[params.size()]);
    }

    private void checkContinue(String response) throws ParserConfigurationException, SAXException, IOException {
        Element result = XmlUtils.toElement(response);
        String finish = result.getAttribute("finish");
        if (logger().isLoggable(Level.FINE)) {
            logger().fine(String.format("finish type '%s'", finish));
        }
        if ("continue".equals(finish)) {
            // Each mfu:file element's text is read as a path to offer to the uploader.
            NodeList files = result.getElementsByTagName("mfu:file");
            for (int i = 0, length = files.getLength(); i < length; i++) {
                offerToUploader(files.item(i).getTextContent());
            }
        }
    }

    private void offerToUploader(String path) {
        File requiredFile = new File(path);
        // Absolute paths are used as given. Relative ones resolve against this file's directory,
        // e.g. file /data/a.xml and path ../b.xml give /b.xml.
        if (!requiredFile.isAbsolute()) {
            requiredFile = new File(file.getParentFile(), path);
            try {
                requiredFile = requiredFile.getCanonicalFile();
            } catch (IOException ioe) {
                // If canonicalization fails, the absolute but unnormalized path is used instead.
                requiredFile = requiredFile.getAbsoluteFile();
            }
        }
        if (logger().isLoggable(Level.FINE)) {
            logger().fine(String.format("New required file (%s), path resolved as (%s)", path, requiredFile));
        }
        baseUploader.offer(requiredFile);
    }

    private void handleFinishError(int responseCode, String response) throws UploaderProblem, ParserConfigurationException, SAXException, IOException {
        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            logger().warning("Session expired while closing transaction");
            throw new UploaderProblem("Access denied: You must login first", UploaderProblem.ErrorCode.SessionExpired);
        }
        // No else is needed because the 403 branch always throws.
        logger().severe(String.format("Got error on server while closing transaction\n%s", response));
        throw XmlUtils.asProblem(XmlUtils.toElement(response));
    }

    private Logger logger() {
        // Loggers are named after the uploader's class, so all workers of one uploader share one
        // logger.
        return LoggingUtils.getLogger(baseUploader.getClass().getName());
    }

    @Override
    public void bytesSent(long bytes) {
        // Zero or negative counts are ignored, and no progress is published after cancellation.
        if (!isCancelled() && bytes > 0) {
            // addAndGet returns the running total across all files of the uploader, not just this
            // one.
            setProgress(getProgressValue(baseUploader.addAndGet(bytes)));
        }
    }

    private int getProgressValue(long uploadedLength) {
        // Multiplying before dividing keeps precision, e.g. 500 of 2000 bytes gives 50000 / 2000 =
        // 25.
        return (int) ((uploadedLength * 100) / baseUploader.totalFileSize());
    }

    @Override
    public String toString() {
        // The simple class name and the file path identify the worker in log output.
        return String.format(getClass().getSimpleName() + "(%s)", file);
    }
}
