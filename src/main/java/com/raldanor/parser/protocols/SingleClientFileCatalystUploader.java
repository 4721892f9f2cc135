/*
 * Uploads files to a FileCatalyst server over one FCClient that is created on first use and kept
 * for each later send until join closes it. getFCClient builds the client under the instance lock:
 * connect, log in, apply options through OptionUtils, then create and enter remotepath. Each send
 * creates the file's remote folders relative to that working directory without entering them, so
 * the remote name joins pwd, the folder part of the local path and the renamed file name. The
 * transaction id goes with each upload instead of onto the client. After join the field is null
 * again, so a later send would connect anew.
 */
package com.raldanor.parser.protocols;

import com.raldanor.parser.common.StringUtils;
import com.raldanor.parser.upload.Param;
import com.raldanor.parser.upload.ServiceResponse;
import com.raldanor.parser.upload.UploadListener;
import com.raldanor.parser.upload.UploaderProblem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.com.FCException;

/**
 * This Uploader is able to upload data to FileCatalyst, using a single client shared by all the uploads.
 */
public final class SingleClientFileCatalystUploader extends BaseUploader {
    /**
     * Protocol parameters read by name for host, port, credentials, remotepath and localroots, and
     * passed whole to findOptions.
     */
    private final List<Param> params;

    /**
     * @param serviceResponse
     *            service information useful for upload of results
     * @throws java.io.IOException
     *             if wrong communication occurs during transfer
     */
    SingleClientFileCatalystUploader(final ServiceResponse serviceResponse)
            throws IOException {
        super(serviceResponse);
        // A new list, so later changes to the list the response returned do not reach this
        // uploader.
        this.params = new ArrayList<Param>(serviceResponse.getProtocolParams());
    }

    /**
     * The shared client, null until the first send and again after closeClient; only getFCClient
     * and closeClient touch it, both under this object's lock.
     */
    private FCClient fcClient = null;

    /**
     * Lazy creation under the lock, so concurrent first sends build one client; if createClient
     * throws, the field stays null and the next call tries again.
     */
    private synchronized FCClient getFCClient() throws IOException {
        if (fcClient == null) {
            fcClient = createClient(params);
        }
        return fcClient;
    }

    /**
     * Here last cares are taken.
     * {@inheritDoc}
     */
    @Override
    public void doSend(final File file, final String tid,
            final UploadListener uploadListener) throws IOException {
        // we obtain the client to be used to upload the data
        final FCClient client = getFCClient();

        // we send the file through the client
        send(file, tid, uploadListener, client);
    }

    /** {@inheritDoc}. */
    @Override
    public void join() throws UploaderProblem {
        //this is the proper moment to close the client
        try {
            // Waits for the inherited join first, then closes the client even when waiting fails;
            // if both fail, the problem from closing is the one thrown.
            super.join();
        } finally {
            closeClient();
        }

    }

    /**
     * Does nothing when no client exists, so a repeated join closes nothing; a failed close
     * becomes an UploaderProblem with the IOError code.
     */
    private synchronized void closeClient() throws UploaderProblem {
        try {
            if (fcClient != null) {
                try {
                    closeConnection(fcClient);
                } finally {
                    // Cleared even after a failed close, so a later send opens a fresh client.
                    fcClient = null;
                }
            }
        } catch (final IOException exc) {
            throw new UploaderProblem("Error closing the FileCatalyst client.", exc, UploaderProblem.ErrorCode.IOError);
        }
    }

    /**
     * Disconnects only a connected client and calls finish in every case; an FCException from
     * either is logged and rethrown as IOException.
     */
    private void closeConnection(final FCClient client) throws IOException {
        try {
            try {
                // Disconnect client
                if (client.connected()) {
                    client.disconnect();
                }
            } finally {
                // cleanup, also after a failed disconnect
                client.finish();
            }
        } catch (final FCException fce) {
            fce.printStackTrace();
            logger().log(Level.SEVERE, "While disconnecting client from server", fce);
            throw new IOException(String.format("While disconnecting client from server: %s",
                    fce.getMessage()), fce);
        }
    }

    @SuppressWarnings("boxing")
    private void send(final File file, final String tid,
                      final UploadListener uploadListener, final FCClient client)
                              throws IOException {
        try {
            // remote folder creation
            final String subPath = createRemoteFolders(file, client);

            // Absolute form, so the upload and rename see a full path even for a relative File.
            final File localFile = new File(file.getAbsolutePath());
            final File remoteFile = new File(rename(localFile));

            // E.g. pwd '/out', subPath 'a/b' and renamed name 'c.txt' give '/out/a/b/c.txt'; an
            // empty subPath drops the middle part, avoiding a double slash.
            final String remoteFilename = subPath.length() > 0 ?
                                          String
                                                  .format("%s/%s/%s", client.pwd(), subPath, remoteFile
                                                          .getName()) :
                                          String.format("%s/%s", client.pwd(), remoteFile.getName());

            if (logger().isLoggable(Level.FINE)) {
                logger().fine(String.format("Transaction uploading file (%s) as remote path (%s)",
                        localFile, remoteFilename));
            }

            // remote upload where the FileName is renamed; the tid goes with each upload rather
            // than onto the shared client
            final TransferHook transferHook = client.uploadAs(localFile, remoteFilename, tid);

            // Bytes already passed to the listener, so each poll reports only the growth since the
            // last.
            long lastTransferredBytes = 0;

            // Polls every 100 ms until the hook reports completion or cancellation; the error flag
            // alone does not end the loop.
            while (!transferHook.isTransferCancelled() && !transferHook.isTransferComplete()) {
                try {
                    Thread.sleep(100);
                } catch (final InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                if (isCancelled()) {
                    // A cancel on this uploader is passed to the transfer; the loop then waits for
                    // the hook to report it cancelled.
                    transferHook.setCancelled();
                    continue;
                } else {
                    final long bytesSoFar = transferHook.getBytesSoFarCurrentFile();

                    // Only growth is reported: readings 0, 400, 1000 send 400 then 600.
                    if (bytesSoFar > lastTransferredBytes) {
                        uploadListener.bytesSent(bytesSoFar - lastTransferredBytes);
                        lastTransferredBytes = bytesSoFar;
                    }
                }
            }

            logger().info(
                    "Uploaded remote file (" + remoteFilename + "), completed ("
                            + transferHook.isTransferComplete() + "), cancelled ("
                            + transferHook.isTransferCancelled() + "), error ("
                            + transferHook.isTransferError() + ")");

            // After a cancel neither the error check nor the final count runs.
            if (!isCancelled()) {
                if (transferHook.isTransferError()) {
                    logger().severe(String.format("transfer error:\n%s", transferHook.getErrorMessage()));
                    throw new IOException(transferHook.getErrorMessage());
                }
                // Tops up to the full file length, covering bytes sent after the last poll, e.g.
                // 500 for a 1500-byte file last read at 1000.
                uploadListener.bytesSent(file.length() - lastTransferredBytes);
            }

        } catch (final FCException fce) {
            final String msg = String.format("Error occurred while uploading (%s) during tid (%s)",
                                             file, tid);

            logger().log(Level.SEVERE, msg, fce);
            // FCExceptions from folder creation or the upload become IOExceptions naming file and
            // tid.
            throw new IOException(msg, fce);
        }
    }

    /**
     * Returns the folder part of the path below the matching local root, or an empty string when
     * localroots is unset, no root matches or the file sits directly in the root; the folders are
     * created on the way.
     */
    private String createRemoteFolders(final File file, final FCClient client) throws FCException,
    IOException {
        String subPath = "";

        final String localroots = findParamBy("localroots", this.params);
        if (logger().isLoggable(Level.FINE)) {
            logger().fine(String.format("localroots (%s)", localroots));
        }
        if (StringUtils.isVoid(localroots)) {
            createRemoteFoldersBy(file.getName(), client);
        } else {
            // Compute local path
            String path = file.getPath();
            if (file.getName().equals(path)) {
                // Means that "getPath" has returned a name but not the full
                // path
                path = file.getAbsolutePath();
            }
            if (logger().isLoggable(Level.FINE)) {
                logger().fine(String.format("local path (%s)", path));
            }

            final String root = getLocalRootFor(localroots, path);

            if (root != null) {
                if (logger().isLoggable(Level.FINE)) {
                    logger().fine(String.format("local path (%s) is in localroot (%s)", path, root));
                }
                // we need to remove the root path from the path

                final String subpathWithFilename = path.substring(root.length() + 1);

                // E.g. 'a/b/c.txt' gives subPath 'a/b', while 'c.txt' holds no separator and
                // leaves it empty.
                if (subpathWithFilename.indexOf(File.separatorChar) > 0) {
                    subPath = subpathWithFilename.substring(0, subpathWithFilename
                            .lastIndexOf(File.separatorChar));
                }

                createRemoteFoldersBy(subpathWithFilename, client);
            }
        }
        return subPath;
    }

    private void createRemoteFoldersBy(final String path, final FCClient client)
            throws FCException, IOException {
        // The last element is the file name and is skipped. Each folder is created below the one
        // before it (a, then a/b), as pwd stays at remotepath.
        final String[] paths = path.split(Pattern.quote(File.separator));
        if (paths.length > 1) {
            for (int index = 0; index < paths.length - 1; index++) {
                // Joined with '/' whatever the local separator, so Windows 'a\b\c.txt' creates 'a'
                // and then 'a/b'.
                createDirectory(client, String.join("/", Arrays.copyOfRange(paths, 0, index + 1)));
            }
        }
    }

    private FCClient createClient(final List<Param> params) throws IOException {
        try {
            final String host = findParamBy("host", params);
            // A missing or non-numeric port makes parseInt throw NumberFormatException, which
            // leaves uncaught before any client exists.
            final int port = Integer.parseInt(findParamBy("port", params));

            if (logger().isLoggable(Level.FINE)) {
                logger().fine(String.format("connecting to host '%s'", host));
                logger().fine(String.format("using port '%d'", port));
            }

            final FCClient client = new FCClient(host, port);

            // force to store filecatalyst log into the same directory used by
            // RaldaNor
            client.setLogLocation(System.getProperty("java.io.tmpdir"));

            try {
                connect(params, client);

                // setting beans
                OptionUtils.setOptions(client, findOptions(params));

                // remote folder creation
                changeDirectory(params, client);
            } catch (final Exception e) {
                // A client that fails to get ready is released before the failure goes on.
                closeConnection(client);
                // Rethrows the first failure: an FCException is wrapped by the outer catch, others
                // go out as they are; if closing fails, its IOException goes out instead.
                throw e;
            }

            return client;
        } catch (final FCException fce) {
            logger().log(Level.SEVERE, "During login", fce);
            throw new IOException(String.format("During login: %s", fce.getMessage()), fce);
        }
    }

    private void connect(final List<Param> params, final FCClient client) throws FCException,
            IOException {
        // initialize, connect and login run in this order on the same client.
        client.initialize();
        client.connect();
        client.login(findParamBy("username", params), findParamBy("password", params));
        logger().fine("correctly logged in to remote server");
    }

    private void changeDirectory(final List<Param> params, final FCClient client)
            throws FCException, IOException {
        // remote folder creation
        final String remotePath = findParamBy("remotepath", params);
        createDirectory(client, remotePath);
        // The only cd in this class, so every later send builds its names from remotepath as pwd.
        client.cd(remotePath);
    }

    private void createDirectory(final FCClient client, final String remotePath)
            throws FCException, IOException {
        if (logger().isLoggable(Level.FINE)) {
            logger().fine(String.format("remote path is (%s)", remotePath));
        }
        // When cancelled neither the check nor the creation runs; this method never enters the
        // folder.
        if (!isCancelled()) {
            if (!client.exists(remotePath)) {
                try {
                    client.mkdir(remotePath);
                    if (logger().isLoggable(Level.FINE)) {
                        logger().fine(
                                String.format("dirname (%s) didn't exist remotely so it was created",
                                        remotePath));
                    }
                } catch (final FCException fce) {
                    if (logger().isLoggable(Level.WARNING)) {
                        logger().warning(
                                String.format("dirname (%s) didn't exist remotely but caused an error upon creation",
                                        remotePath));
                    }
                    // A creation error matching isIgnorable is swallowed; any other is rethrown.
                    if (!isIgnorable(fce.getMessage())) {
                        throw fce;
                    }
                }
            }
        }
    }

    private boolean isIgnorable(final String error) {
        // Substring checks on the server's message text, so different wording turns these cases
        // into failures.
        return error.contains("Creating new directory failed") || error.contains("directory exists");
    }

    /**
     * Returns the path below the first matching local root, e.g. 'a/b.txt' for '/data/in/a/b.txt'
     * under '/data/in'; otherwise the inherited mapping is used.
     */
    @Override
    public String map(final File file) {
        final String localroots = findParamBy("localroots", this.params);
        if (logger().isLoggable(Level.FINE)) {
            logger().fine(String.format("localroots '%s'", localroots));
        }
        if (StringUtils.isVoid(localroots)) {
            return super.map(file);
        } else {
            String path = file.getPath();
            if (file.getName().equals(path)) {
                // Means that "getPath" has returned a name but not the full
                // path
                path = file.getAbsolutePath();
            }
            if (logger().isLoggable(Level.FINE)) {
                logger().fine(String.format("mapping path '%s'", path));
            }
            final String root = getLocalRootFor(localroots, path);

            if (root != null) {
                if (logger().isLoggable(Level.FINE)) {
                    logger().fine(String.format("path '%s' is in localroot '%s'", path, root));
                }
                // Keeps the path's own case, since only the length of the lowercased root is used.
                return path.substring(root.length() + 1);
            } else {
                return super.map(file);
            }
        }
    }

    private String getLocalRootFor(final String localroots, final String path) {
        final String newPath = path.toLowerCase();

        // Comma-separated entries, trimmed and lowercased; the first one that is a leading folder
        // of the lowercased path wins, and blank entries are skipped.
        for (String root : localroots.split(",")) {
            root = root.trim().toLowerCase();
            // The root must end where a folder of the path ends; a trailing separator is not
            // counted in the returned root.
            final String folder = root.endsWith(File.separator) ? root : root + File.separator;

            if (!root.isEmpty() && newPath.startsWith(folder)) {
                // Dropping the separator lets callers step over it with length plus one.
                return folder.substring(0, folder.length() - 1);
            }
        }
        return null;
    }

    @Override
    protected int getDefaultMaxParallelThreads() {
        // Protocol.fc builds this class when the service's thread limit is 1 or less.
        return 1;
    }
}
